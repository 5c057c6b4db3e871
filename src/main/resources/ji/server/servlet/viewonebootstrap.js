// Loader used by the client entry point (op=com.viewone.htmlviewer / com.viewone.clientlogger):
// the servlet appends a stub that calls addMetaTag and loadScript on a ViewOneBootstrap.
function ViewOneBootstrap() {
}

ViewOneBootstrap.prototype.addMetaTag = function(name, content) {
	var meta = document.createElement('meta');
	meta.setAttribute('name', name);
	meta.setAttribute('content', content);
	document.getElementsByTagName('head')[0].appendChild(meta);
};

ViewOneBootstrap.prototype.loadScript = function(loaderName, url, params) {
	var script = document.createElement('script');
	script.type = 'text/javascript';
	script.src = (params && params.length > 0) ? url + '&' + params : url;
	document.getElementsByTagName('head')[0].appendChild(script);
};
