<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - collections</title></head>
<body>
<h1>Collections</h1>
<ul>
<c:forEach var="col" items="${collectionList}">
  <li><a href="<c:url value='/e/collection/${col.id}'/>"><c:out value="${col.collectionName}"/></a> (<c:out value="${col.id}"/>)</li>
</c:forEach>
</ul>
<p><a href="<c:url value='/e/collection/form'/>">New collection</a></p>
</body></html>
