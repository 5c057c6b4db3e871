<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head>
<meta http-equiv="content-type" content="text/html; charset=UTF-8">
<title>Live configuration</title>
</head>
<body>
<h3>Server functions</h3>
<!-- Posted to the control servlet as op=liveconfig: the newConfig values replace its server functions. -->
<form method="post" enctype="multipart/form-data" action="">
<input type="hidden" name="op" value="liveconfig">
<p><input type="text" name="newConfig" value="liveconfig"></p>
<p><input type="text" name="newConfig"></p>
<p><input type="text" name="newConfig"></p>
<p><input type="text" name="newConfig"></p>
<p><input type="submit" value="Apply"></p>
</form>
</body>
</html>
