<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %> <%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Reschedule a task</title></head><body>
<h1>Reschedule <c:out value="${schedulerInformation.taskName}"/></h1>
<form:form commandName="schedulerInformation" action="reschedule-task.htm" method="post">
<form:hidden path="taskName"/>
<%@ include file="schedule-form.jspf" %>
<input type="submit" value="Reschedule"/>
</form:form>
<p><a href="delete-task.htm?taskName=<c:out value="${schedulerInformation.taskName}"/>">Delete this task</a></p>
</body></html>
