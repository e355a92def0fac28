<%@ page contentType="text/html;charset=UTF-8" %>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<!DOCTYPE html>
<html><head><title>Editor - find and replace</title></head>
<body>
<h1>Find and replace in <c:out value="${lunaCollectionId}"/></h1>
<form method="post" action="<c:url value='/e/replace/${lunaCollectionId}'/>">
  <label>Field <select name="ff"><c:forEach var="f" items="${FIELDS}"><option value="<c:out value='${f.key}'/>"><c:out value="${f.value}"/></option></c:forEach></select></label>
  <label>Find <input name="fv"/></label>
  <label>Replace with <input name="rv"/></label>
  <label>In the records found by <input name="q" placeholder="(all that hold the value)"/></label>
  <button type="submit">Replace</button>
</form>
</body></html>
