<%@ include file="header.jspf" %>
<h1>Collection properties</h1>
<c:forEach var="row" items="${ecpsList}">
<h2><c:out value="${row.collectionId}"/> <c:out value="${row.collectionName}"/></h2>
<form method="post" action="${ctx}/extendedCollectionProperties">
<%@ include file="fields.jspf" %>
<input type="submit" value="Save"/>
</form>
</c:forEach>
<h2>Add</h2>
<c:remove var="row"/><c:set var="showHidden" value="${true}"/>
<form method="post" action="${ctx}/extendedCollectionProperties">
<%@ include file="fields.jspf" %>
<input type="submit" value="Add"/>
</form>
</body></html>
