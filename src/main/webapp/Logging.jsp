<%@ page contentType="text/html; charset=UTF-8" %><!DOCTYPE html>
<html>
<head>
<meta http-equiv="content-type" content="text/html; charset=UTF-8">
<title>Log</title>
</head>
<body>
<p><a id="download" href="#">Download</a></p>
<pre id="log"></pre>
<script type="text/javascript">
// Shown by op=log&act=html; fetches the rest of the log file with act=updating and a byte range.
(function() {
	var base = location.pathname + location.search.replace(/([?&])act=html/, '$1act=');
	var offset = 0;
	document.getElementById('download').href = base + 'download';
	function poll() {
		var req = new XMLHttpRequest();
		req.open('GET', base + 'updating', true);
		req.setRequestHeader('Range', 'bytes=' + offset + '-');
		req.onload = function() {
			if (req.status == 206 && req.responseText.length > 0) {
				offset += parseInt(req.getResponseHeader('Content-Length'), 10);
				document.getElementById('log').appendChild(document.createTextNode(req.responseText));
			}
			setTimeout(poll, 2000);
		};
		req.send();
	}
	poll();
})();
</script>
</body>
</html>
