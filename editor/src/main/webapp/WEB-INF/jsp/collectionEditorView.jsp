<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - collection</title></head>
<body>
<h1>Collections</h1>
<c:if test="${not empty errorMsg}"><div class="error">${errorMsg}</div></c:if>
<ul>
<c:forEach var="col" items="${collections}">
  <li><a href="<c:url value='/e/collection/${col.id}'/>"><c:out value="${col.collectionName}"/></a> (<c:out value="${col.id}"/>)</li>
</c:forEach>
</ul>
<c:choose>
<c:when test="${isCreateNew}">
  <h2>New collection</h2>
  <form method="post" action="<c:url value='/e/collection/new/creation'/>">
    <label>Name <input name="collectionName"/></label>
    <label>Template <select name="templateName"><c:forEach var="t" items="${templates}"><option><c:out value="${t}"/></option></c:forEach></select></label>
    <label>Type <input name="collectionType" value="lunaLibrary"/></label>
    <label>Introduction <input name="shortDescription" value=""/></label> <label>Theme <input name="theme" value=""/></label>
    <label>Header graphic <input name="headerGraphicUrl" value=""/></label> <label>Server <input name="canonicalServerAddress" value=""/></label>
    <label>Buy button address <input name="buyButtonBaseUrl" value=""/></label> <label>Title field <input name="titleField" value="filename"/></label>
    <input type="hidden" name="oaiFieldMappings" value=""/><input type="hidden" name="buyLinkParamName" value=""/><input type="hidden" name="buyLinkParamSrcField" value=""/>
    <button type="submit">Create</button>
  </form>
</c:when>
<c:otherwise>
  <h2><c:out value="${collName}"/> (<c:out value="${lcid}"/>)</h2>
  <p>Template: <c:out value="${selectedTemplate}"/>; title field: <c:out value="${titleField}"/></p>
  <form method="post" action="<c:url value='/e/collection/${lcid}'/>">
    <label>Name <input name="collectionName" value="<c:out value='${collName}'/>"/></label>
    <label>Theme <input name="theme" value="<c:out value='${theme}'/>"/></label>
    <label>Introduction <input name="shortDescription" value="<c:out value='${introductionText}'/>"/></label>
    <input type="hidden" name="oaiFieldMappings" value=""/><input type="hidden" name="buyLinkParamName" value=""/><input type="hidden" name="buyLinkParamSrcField" value=""/>
    <button type="submit">Save</button>
  </form>
  <form method="post" action="<c:url value='/e/collection/index'/>"><input type="hidden" name="lcid" value="<c:out value='${lcid}'/>"/><button type="submit">Index in the library</button></form>
  <p>Fields: <c:forEach var="f" items="${fieldList}"><c:out value="${f.value}"/> </c:forEach></p>
</c:otherwise>
</c:choose>
</body></html>
