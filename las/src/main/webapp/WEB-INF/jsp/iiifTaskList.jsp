<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- IIIF tasks (taskList) with the shared collection each harvests (collectionMap: uri to collection) --%>
<html><head><title>IIIF tasks</title></head><body>
<h1>IIIF tasks</h1>
<table id="tasks">
  <tr><th>Id</th><th>Type</th><th>Address</th><th>Collection</th><th>Schedule</th><th>Status</th><th>Last crawl</th><th></th></tr>
  <c:forEach var="task" items="${taskList}">
  <tr id="task-<c:out value="${task.id}"/>">
    <td><c:out value="${task.id}"/></td>
    <td><c:out value="${task.taskType}"/></td>
    <td><c:out value="${task.uri}"/></td>
    <td><c:out value="${collectionMap[task.uri].collectionName}" default="${task.collectionName}"/></td>
    <td><c:out value="${task.hrCron}"/> (<c:out value="${task.cronExpression}"/>)</td>
    <td><c:out value="${task.status}"/></td>
    <td><c:out value="${task.lastRunTime}"/></td>
    <td><a href="run-iiif-task.htm?id=<c:out value="${task.id}"/>">Run</a>
      <a href="list-task-logs.htm?id=<c:out value="${task.id}"/>">Logs</a>
      <a href="reset-last-crawl.htm?uri=<c:out value="${task.uri}"/>">Reset last crawl</a>
      <a href="delete-iiif-task.htm?id=<c:out value="${task.id}"/>">Delete</a></td>
  </tr>
  </c:forEach>
</table>
<form action="schedule-iiif-task.htm" method="post">
  Address <input name="url"/> Type <select name="taskType"><option>iiif-collection-import</option><option>resource-discovery</option></select>
  Collection <input name="colName"/> Institution <input name="institution"/> Schedule (cron) <input name="cronExp" value="0 0 3 * * ?"/>
  <input type="submit" value="Schedule"/>
</form>
</body></html>
