<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - <c:out value="${jobName}"/></title>
<c:if test="${not done}"><meta http-equiv="refresh" content="3"/></c:if></head>
<body>
<h1><c:out value="${jobName}"/> <c:out value="${jobId}"/>: <c:out value="${done ? 'done' : 'running'}"/></h1>
<pre><c:forEach var="l" items="${lines}"><c:out value="${l}"/>
</c:forEach></pre>
</body></html>
