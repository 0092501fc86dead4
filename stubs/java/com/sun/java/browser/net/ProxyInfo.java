/* Stand-in for the Java Plug-in's com.sun.java.browser.net.ProxyInfo: the members the code calls. */
package com.sun.java.browser.net;

public interface ProxyInfo {
    String getHost();

    int getPort();

    boolean isSocks();
}
