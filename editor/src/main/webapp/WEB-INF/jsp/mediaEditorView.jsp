<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - media editor</title></head>
<body>
<h1>Media editor <c:out value="${lunaCollectionId}"/></h1>
<c:forEach items="${mediaList}" var="media">
<div class="media" data-id="<c:out value='${media.id}'/>">
  <img src="<c:out value='${media.urlSize1}'/>" alt="">
  <p><c:out value="${media.fileName}"/> (<c:out value="${media.mediaType}"/>, status <c:out value="${media.status}"/>, batch <c:out value="${media.batchName}"/>)</p>
  <pre class="fields"><c:out value="${media.mediaFields}"/></pre>
</div>
</c:forEach>
</body></html>
