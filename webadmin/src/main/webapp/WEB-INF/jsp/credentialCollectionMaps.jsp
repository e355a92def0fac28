<%@ include file="header.jspf" %>
<h1>Credential collections</h1>
<table border="1"><tr><c:forEach var="ff" items="${formFields}"><th>${ff.displayName}</th></c:forEach>
<th>Max resolution</th><th>Max export resolution</th><th>Annotations</th></tr>
<c:forEach var="row" items="${credentialCollectionMapList}">
<tr><td>${row.credentialId}</td><td><c:out value="${row.collectionId}"/></td><td>${row.maxResolution}</td>
<td>${row.maxExportResolution}</td><td>${row.annotationEnabled}</td></tr>
</c:forEach></table>
</body></html>
