<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Task scheduled</title></head><body>
<h1><c:choose><c:when test="${map.scheduled}">Task scheduled</c:when><c:otherwise>Task not scheduled</c:otherwise></c:choose></h1>
<c:set var="si" value="${map.schedulerInformation}"/>
<%@ include file="task-info.jspf" %>
</body></html>
