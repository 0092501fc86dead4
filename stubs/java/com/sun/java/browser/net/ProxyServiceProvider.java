/* Stand-in for the Java Plug-in's com.sun.java.browser.net.ProxyServiceProvider. */
package com.sun.java.browser.net;

import java.net.URL;

public interface ProxyServiceProvider {
    ProxyInfo[] getProxyInfo(URL url);
}
