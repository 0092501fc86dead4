/* Stand-in for the Java Plug-in's com.sun.deploy.net.proxy.ProxyInfo: the six members the code calls. */
package com.sun.deploy.net.proxy;

public interface ProxyInfo {
    boolean isProxyUsed();

    boolean isSocksUsed();

    String getProxy();

    int getPort();

    String getSocksProxy();

    int getSocksPort();
}
