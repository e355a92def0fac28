<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - filters</title></head>
<body>
<h1>Filters <c:out value="${lunaCollectionId}"/></h1>
<ul id="filters"><c:forEach items="${filterList}" var="f"><li data-id="<c:out value='${f.id}'/>"><c:out value="${f.name}"/>: <c:out value="${f.query}"/></li></c:forEach></ul>
</body></html>
