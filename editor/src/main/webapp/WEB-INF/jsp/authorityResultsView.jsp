<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - find <c:out value="${authorityDisplayName}"/></title></head>
<body>
<h1>Find <c:out value="${authorityDisplayName}"/></h1>
<form method="get"><input name="q" value="<c:out value='${q}'/>"/> <button type="submit">Find</button></form>
<c:choose>
  <c:when test="${empty recordIdFieldValueMap}"><p>No records.</p></c:when>
  <c:otherwise>
    <p><c:out value="${pagedResults.total}"/> records</p>
    <table border="1">
      <tr><th>id</th><c:forEach var="f" items="${displayFieldMap}"><th><c:out value="${f.value}"/></th></c:forEach></tr>
      <c:forEach var="r" items="${recordIdFieldValueMap}">
        <tr><td><c:out value="${r.key}"/></td>
        <c:forEach var="f" items="${displayFieldMap}"><td><c:forEach var="v" items="${r.value[f.key]}"><c:out value="${v}"/> </c:forEach></td></c:forEach></tr>
      </c:forEach>
    </table>
    <c:if test="${pagedResults.hasPrevious}"><a href="<c:out value='${pagedResults.baseUrl}'/>&offset=${pagedResults.previousOffset}">previous</a></c:if>
    <c:if test="${pagedResults.hasNext}"><a href="<c:out value='${pagedResults.baseUrl}'/>&offset=${pagedResults.nextOffset}">next</a></c:if>
  </c:otherwise>
</c:choose>
</body></html>
