<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Task deleted</title></head><body>
<h1><c:choose><c:when test="${map.deleted}">Task deleted</c:when><c:otherwise>Task not deleted</c:otherwise></c:choose></h1>
<p>Task <span id="taskName"><c:out value="${map.schedulerInformation.taskName}"/></span></p>
</body></html>
