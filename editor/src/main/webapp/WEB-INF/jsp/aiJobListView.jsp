<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%-- The signed-in user's AI jobs (AiGenerationController /ai/jobs): jobList, collectionNameMap --%>
<!DOCTYPE html>
<html><head><title>Editor - AI jobs</title></head>
<body>
<h1>AI jobs</h1>
<table id="aiJobs" border="1">
<tr><th>Started</th><th>Job</th><th>Collection</th><th>Record</th><th>Media</th><th>Generation</th><th>Field</th><th>Status</th></tr>
<c:forEach var="job" items="${jobList}">
<tr>
<td><c:out value="${job.createdAt}"/></td>
<td><c:out value="${job.groupJobId}"/></td>
<td><c:out value="${empty collectionNameMap[job.collectionId] ? job.collectionId : collectionNameMap[job.collectionId]}"/></td>
<td><c:out value="${job.recordId}"/></td>
<td><c:out value="${job.mediaIds}"/></td>
<td><c:out value="${job.generationType}"/></td>
<td><c:out value="${job.summaryField}"/></td>
<td><c:out value="${job.status}"/></td>
</tr>
</c:forEach>
</table>
<c:if test="${empty jobList}"><p>No AI jobs yet.</p></c:if>
</body></html>
