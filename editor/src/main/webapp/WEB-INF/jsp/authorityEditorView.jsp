<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - <c:out value="${authorityDisplayName}"/> <c:out value="${title}"/></title></head>
<body>
<h1><c:out value="${authorityDisplayName}"/> <c:out value="${id}"/>: <c:out value="${title}"/></h1>
<p>Collection <c:out value="${lunaCollectionId}"/>, <c:out value="${type}"/> <c:out value="${ename}"/>, status <c:out value="${status}"/></p>
<c:if test="${not empty pagedResults}">
<p>Record <c:out value="${pagedResults.currentPage + 1}"/> of <c:out value="${pagedResults.total}"/>
<c:if test="${pagedResults.hasPrevious}"><a href="<c:out value='${pagedResults.baseUrl}'/>&offset=${pagedResults.previousOffset}">previous</a></c:if>
<c:if test="${pagedResults.hasNext}"><a href="<c:out value='${pagedResults.baseUrl}'/>&offset=${pagedResults.nextOffset}">next</a></c:if></p>
</c:if>
<h2>Form</h2>
<pre id="record"><c:out value="${record}"/></pre>
<c:if test="${not empty versions}"><h2>Versions</h2>${versions}</c:if>
</body></html>
