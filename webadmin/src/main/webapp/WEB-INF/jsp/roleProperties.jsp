<%@ include file="header.jspf" %>
<h1>Role properties</h1>
<table border="1"><tr><th>Role name</th><th>Collection</th><th>Role</th><th>Default</th><th>View res.</th><th>Export res.</th></tr>
<c:forEach var="rp" items="${rolePropertiesList}">
<tr><td><c:out value="${rp.roleName}"/></td><td><c:out value="${rp.collectionName}"/></td><td><c:out value="${rp.role}"/></td>
<td>${rp.defaultRole}</td><td>${rp.maxViewableResolution}</td><td>${rp.maxExportResolution}</td>
<td><form method="post" action="${ctx}/roleproperties"><input type="hidden" name="_method" value="delete"/>
<input type="hidden" name="roleName" value="<c:out value="${rp.roleName}"/>"/><input type="submit" value="Delete"/></form></td></tr>
</c:forEach></table>
<c:forEach var="row" items="${rolePropertiesList}">
<h2><c:out value="${row.roleName}"/></h2>
<form method="post" action="${ctx}/roleproperties">
<%@ include file="fields.jspf" %>
<input type="submit" value="Save"/>
</form>
</c:forEach>
<h2>Add</h2>
<c:remove var="row"/>
<form method="post" action="${ctx}/roleproperties">
<%@ include file="fields.jspf" %>
<input type="submit" value="Add"/>
</form>
</body></html>
