<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - error</title></head>
<body>
<h1>Error</h1>
<p><c:out value="${empty errorMessage ? 'The page could not be shown.' : errorMessage}"/></p>
</body></html>
