<%@ include file="header.jspf" %>
<h1>Credential roles</h1>
<table border="1"><tr><th>Id</th><c:forEach var="ff" items="${formFields}"><th>${ff.displayName}</th></c:forEach></tr>
<c:forEach var="row" items="${credentialRoleList}">
<tr><td>${row.id}</td><td>${row.credentialsId}</td><td><c:out value="${row.roleName}"/></td></tr>
</c:forEach></table>
<h2>Replace the roles of a credential</h2>
<form method="post" action="${ctx}/addcredentialroles">
<p>Credential <input type="text" name="id"/></p>
<table><c:forEach var="i" begin="0" end="2"><tr>
<td>${formFields[0].displayName} <input type="text" name="credentialRoles[${i}].credentialsId"/></td>
<td>${formFields[1].displayName} <input type="text" name="credentialRoles[${i}].roleName"/></td></tr></c:forEach></table>
<input type="submit" value="Replace"/>
</form>
</body></html>
