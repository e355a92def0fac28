<%@ include file="header.jspf" %>
<h1>Application configuration</h1>
<table border="1"><tr><th>Attribute</th><th>Value</th><th></th></tr>
<c:forEach var="row" items="${appConfigList}">
<tr><td><c:out value="${row.attribute}"/></td><td><c:out value="${row.attributeValue}"/></td>
<td><form method="post" action="${ctx}/appconfig"><input type="hidden" name="_method" value="delete"/>
<input type="hidden" name="attribute" value="<c:out value="${row.attribute}"/>"/><input type="submit" value="Delete"/></form></td></tr>
</c:forEach></table>
<h2>Add or change</h2>
<c:remove var="row"/>
<form method="post" action="${ctx}/appconfig">
<%@ include file="fields.jspf" %>
<input type="submit" value="Save"/>
</form>
</body></html>
