<%@ include file="header.jspf" %>
<h1>Users</h1>
<table border="1"><tr><th>Id</th><th>Username</th><th>First name</th><th>Last name</th><th>Email</th><th>Credential</th><th>Enabled</th></tr>
<c:forEach var="u" items="${userList}">
<tr><td>${u.id}</td><td><c:out value="${u.username}"/></td><td><c:out value="${u.firstName}"/></td><td><c:out value="${u.lastName}"/></td>
<td><c:out value="${u.email}"/></td><td>${u.credentialsId}</td><td>${u.enabled}</td></tr>
</c:forEach></table>
<h2>Credentials</h2>
<table border="1"><tr><th>Id</th><th>Name</th><th>Description</th><th>Upload formats</th></tr>
<c:forEach var="cr" items="${credentialList}">
<tr><td>${cr.id}</td><td><c:out value="${cr.name}"/></td><td><c:out value="${cr.description}"/></td><td><c:out value="${cr.supportedUploadFormats}"/></td></tr>
</c:forEach></table>
</body></html>
