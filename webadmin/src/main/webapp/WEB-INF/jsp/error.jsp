<%@ include file="header.jspf" %>
<h1>Not saved</h1>
<ul><c:forEach var="msg" items="${errorMsgs}"><li class="error"><c:out value="${msg}"/></li></c:forEach></ul>
<p><a href="${returnUrl}">Back</a></p>
</body></html>
