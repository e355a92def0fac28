<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Task rescheduled</title></head><body>
<h1>Task rescheduled</h1>
<c:set var="si" value="${schedulerInformation}"/>
<%@ include file="task-info.jspf" %>
</body></html>
