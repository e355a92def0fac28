<%@ include file="header.jspf" %>
<h1>IP ranges</h1>
<c:forEach var="row" items="${ipRangeList}">
<h2>${row.id}: <c:out value="${row.startIp}"/> - <c:out value="${row.endIp}"/> (credential ${row.credentialsId}) <c:out value="${row.location}"/></h2>
<form method="post" action="${ctx}/editiprange">
<%@ include file="fields.jspf" %>
<input type="submit" value="Save"/>
</form>
<form method="post" action="${ctx}/iprange"><input type="hidden" name="_method" value="delete"/>
<input type="hidden" name="id" value="${row.id}"/><input type="submit" value="Delete"/></form>
</c:forEach>
<h2>Add</h2>
<c:remove var="row"/>
<form method="post" action="${ctx}/iprange">
<%@ include file="fields.jspf" %>
<input type="submit" value="Add"/>
</form>
</body></html>
