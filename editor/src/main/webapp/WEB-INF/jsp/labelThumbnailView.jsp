<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - label</title></head>
<body>
<h1><c:out value="${label.name}"/></h1>
<p><c:out value="${label.description}"/></p>
<c:if test="${not empty userMsg}"><p><c:out value="${userMsg}"/></p></c:if>
<ul class="media">
<c:forEach var="media" items="${mediaList}">
  <li data-id="<c:out value='${media.id}'/>"><c:out value="${media.id}"/><c:if test="${media.starred}"> *</c:if></li>
</c:forEach>
</ul>
<ul class="labels">
<c:forEach var="l" items="${labelList}"><li data-id="${l.id}"><c:out value="${l.name}"/></li></c:forEach>
</ul>
</body></html>
