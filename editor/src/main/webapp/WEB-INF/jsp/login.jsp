<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - sign in</title></head>
<body>
<h1>Sign in</h1>
<c:if test="${not empty shiroLoginFailure}"><p class="error">The user name or password is wrong.</p></c:if>
<form method="post" action="${pageContext.request.contextPath}/e/login">
  <label>User name <input name="username" autofocus></label>
  <label>Password <input name="password" type="password"></label>
  <button type="submit">Sign in</button>
</form>
</body></html>
