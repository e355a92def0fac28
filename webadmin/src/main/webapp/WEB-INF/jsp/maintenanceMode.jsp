<%@ include file="header.jspf" %>
<h1>Maintenance mode</h1>
<form method="post" action="${ctx}/runmaintenancemode">
<table>
<tr><td>Media server address</td><td><input type="text" name="lunaServerAddress" value="<c:out value="${lunaServerAddress}"/>"/></td></tr>
<tr><td>Media server port</td><td><input type="text" name="lunaServerPort" value="<c:out value="${lunaServerPort}"/>"/></td></tr>
<tr><td>Maintenance GUID</td><td><input type="text" name="maintenanceGuid" value="<c:out value="${maintenanceGuid}"/>"/></td></tr>
</table>
<input type="submit" value="Run"/>
</form>
</body></html>
