/*
 * Stand-in for the Java Plug-in's com.sun.deploy.net.proxy.DynamicProxyManager: only getProxyList,
 * the form AvPluginProxyServiceProvider falls back to. The browser's proxies are the JDK's
 * ProxySelector here; DIRECT entries are left out, as the caller reads each entry's address.
 */
package com.sun.deploy.net.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class DynamicProxyManager {

    public static List<Proxy> getProxyList(URL url, boolean isSocketURI) throws URISyntaxException {
        List<Proxy> proxies = new ArrayList<Proxy>();
        for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
            if (proxy.type() != Proxy.Type.DIRECT) {
                proxies.add(proxy);
            }
        }
        return proxies;
    }
}
