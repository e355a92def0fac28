<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Error</title></head><body>
<h1>Error</h1>
<p id="code"><c:catch><c:out value="${exception.errorCode}"/></c:catch></p>
<p id="message"><c:out value="${exception.message}"/></p>
</body></html>
