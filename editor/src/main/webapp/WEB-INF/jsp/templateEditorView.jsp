<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - templates</title></head>
<body>
<h1>Templates</h1>
<ul>
<c:forEach var="t" items="${templates}">
  <li><a href="<c:url value='/e/template/${t}'/>"><c:out value="${t}"/></a><c:if test="${t == templateName}"> (open)</c:if></li>
</c:forEach>
</ul>
<c:if test="${not empty templateName}">
  <h2><c:out value="${templateName}"/></h2>
  <p>Fields as JSON: <a href="<c:url value='/e/template/json/${templateName}'/>">json</a></p>
  <form method="post" action="<c:url value='/e/template/json/${templateName}'/>">
    <textarea name="value" rows="10" cols="80"></textarea><button type="submit">Save</button>
  </form>
  <c:if test="${empty isCollectionTemplate}">
    <form method="post" action="<c:url value='/e/template/delete'/>">
      <input type="hidden" name="templateName" value="<c:out value='${templateName}'/>"/><button type="submit">Delete this template</button>
    </form>
  </c:if>
</c:if>
<h2>New template</h2>
<form method="post" action="<c:url value='/e/template/new/creation'/>">
  <input name="templateName" placeholder="name"/> <input name="templateDescription" placeholder="description"/>
  <select name="sourceTemplateName"><option value="">(empty template)</option>
  <c:forEach var="t" items="${templates}"><option><c:out value="${t}"/></option></c:forEach></select>
  <button type="submit">Create</button>
</form>
</body></html>
