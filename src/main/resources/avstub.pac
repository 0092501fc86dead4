function FindProxyForURL(url, host) '{'
	var exceptions = "{0}".split(",");
	for (var i = 0; i < exceptions.length; i++) '{'
		var rule = exceptions[i].replace(/^\s+|\s+$/g, "");
		if (rule.charAt(0) == ".") rule = "*" + rule;
		var pattern = new RegExp("^" + rule.replace(/[.+?^$()|\[\]\\]/g, "\\$&").replace(/\*/g, ".*") + "$", "i");
		if (rule.length > 0 && pattern.test(host)) return "DIRECT";
	'}'
	if ({7} && host.indexOf(".") == -1) return "DIRECT";
	var proxies = '{' "http": "{1}", "https": "{2}", "ftp": "{3}", "rtsp": "{4}", "gopher": "{5}" '}';
	var proxy = proxies[url.substring(0, url.indexOf(":")).toLowerCase()] || "{6}";
	return proxy ? proxy : "DIRECT";
'}'
