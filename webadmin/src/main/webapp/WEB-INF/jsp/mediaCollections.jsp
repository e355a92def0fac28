<%@ include file="header.jspf" %>
<h1>Collections</h1>
<c:if test="${mediaCollectionList == null}"><p><a href="${ctx}/collections">List the collections</a></p></c:if>
<table border="1"><tr><th>Id</th><th>Name</th><th>Sort order</th></tr>
<c:forEach var="row" items="${mediaCollectionList}">
<tr><td><c:out value="${row.id}"/></td><td><c:out value="${row.collectionName}"/></td>
<td><form method="post" action="${ctx}/mediacollection"><input type="hidden" name="id" value="<c:out value="${row.id}"/>"/>
<%@ include file="fields.jspf" %><input type="submit" value="Save"/></form></td></tr>
</c:forEach></table>
</body></html>
