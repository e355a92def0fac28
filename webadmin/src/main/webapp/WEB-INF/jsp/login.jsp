<%@ include file="header.jspf" %>
<h1>Sign in</h1>
<c:if test="${not empty error}"><p class="error"><c:out value="${error}"/></p></c:if>
<form method="post" action="${ctx}/login.htm">
<%@ include file="fields.jspf" %>
<input type="submit" value="Sign in"/>
</form>
</body></html>
