<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - media</title></head>
<body>
<h1>Media <c:out value="${lunaCollectionId}"/></h1>
<c:if test="${not empty labelSelected}"><p>Label: <c:out value="${labelSelected.name}"/></p></c:if>
<p><c:out value="${pagedResults.total}"/> media</p>
<ul id="thumbnails">
<c:forEach items="${mediaList}" var="media">
  <li data-id="<c:out value='${media.id}'/>"><img src="<c:out value='${media.urlSize0}'/>" alt=""> <c:out value="${media.fileName}"/></li>
</c:forEach>
</ul>
<c:if test="${not empty batchList}"><h2>Batches</h2><ul><c:forEach items="${batchList}" var="b"><li><c:out value="${b.batchId}"/> <c:out value="${b.batchName}"/></li></c:forEach></ul></c:if>
<c:if test="${not empty labelList}"><h2>Labels</h2><ul><c:forEach items="${labelList}" var="l"><li><c:out value="${l.name}"/></li></c:forEach></ul></c:if>
<c:if test="${not empty filterList}"><h2>Filters</h2><ul><c:forEach items="${filterList}" var="f"><li><c:out value="${f.name}"/></li></c:forEach></ul></c:if>
<c:if test="${isCopyMoveAllowed}"><h2>Copy or move to</h2><ul><c:forEach items="${copyMoveCollections}" var="coll"><li><c:out value="${coll.collectionIdString}"/></li></c:forEach></ul></c:if>
</body></html>
