<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - labels</title></head>
<body>
<h1>Labels</h1>
<table class="labels">
<c:forEach var="label" items="${labelList}">
  <tr data-id="${label.id}"><td><c:out value="${label.name}"/></td><td><c:out value="${label.description}"/></td><td>${label.mediaIds.size()}</td></tr>
</c:forEach>
</table>
</body></html>
