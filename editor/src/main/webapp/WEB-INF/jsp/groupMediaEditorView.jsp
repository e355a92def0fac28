<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - group edit</title></head>
<body>
<h1>Group edit of <c:out value="${total}"/> media</h1>
<p>Mine: <c:out value="${myMedia}"/>, shared: <c:out value="${sharedMedia}"/>, not editable: <c:out value="${unEditableMedia}"/>, drafts: <c:out value="${totalDraft}"/></p>
<p id="activeIds"><c:out value="${activeIds}"/></p>
<pre id="mediaFields"><c:out value="${mediaFields}"/></pre>
</body></html>
