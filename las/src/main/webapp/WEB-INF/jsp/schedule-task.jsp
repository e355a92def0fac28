<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Schedule a task</title></head><body>
<h1>Schedule a task</h1>
<form:form commandName="schedulerInformation" action="schedule-task.htm" method="post">
<%@ include file="schedule-form.jspf" %>
<input type="submit" value="Schedule"/>
</form:form>
</body></html>
