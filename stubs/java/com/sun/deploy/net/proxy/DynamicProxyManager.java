/*
 * Stand-in for the Java Plug-in's com.sun.deploy.net.proxy.DynamicProxyManager: only getProxyList,
 * the form AvPluginProxyServiceProvider falls back to. The browser's proxies are the JDK's
 * ProxySelector here, DIRECT entries included.
 */
package com.sun.deploy.net.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

public class DynamicProxyManager {

    public static List<Proxy> getProxyList(URL url, boolean isSocketURI) throws URISyntaxException {
        return ProxySelector.getDefault().select(url.toURI());
    }
}
