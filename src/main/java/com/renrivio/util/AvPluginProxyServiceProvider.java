package com.renrivio.util;

import com.sun.java.browser.net.ProxyInfo;
import com.sun.java.browser.net.ProxyServiceProvider;

import java.lang.reflect.Method;
import java.net.URL;

import sun.plugin.net.proxy.PluginProxyInfo;

public class AvPluginProxyServiceProvider implements ProxyServiceProvider {

    // ProxyServiceProvider method.
    public ProxyInfo[] getProxyInfo(URL url) {
        com.sun.deploy.net.proxy.ProxyInfo nativeConfigProxyInfo = null;
        java.util.List proxyList = null;
        boolean isProxyInfo = false;
        boolean isProxyList = false;

        try {
            Class clz = Class.forName("com.sun.deploy.net.proxy.DynamicProxyManager");
            com.sun.deploy.net.proxy.ProxyInfo proxyInfo = null;
            try {
                // try the getProxyInfo method first
                Method getProxyInfo = clz.getDeclaredMethod("getProxyInfo",
                                             new Class[] {URL.class});
                if (getProxyInfo.getReturnType().getName().equals(
                                    "com.sun.deploy.net.proxy.ProxyInfo")) {
                    proxyInfo = (com.sun.deploy.net.proxy.ProxyInfo)
                                getProxyInfo.invoke(null, new Object[] {url});
                    isProxyInfo = true;
                } else {
                    // otherwise the method returns a java.util.List. Loop thru.
                    proxyList = (java.util.List) getProxyInfo.invoke(null, new Object[] {url});
                }
            } catch (NoSuchMethodException nsme) {
                // fall back to the getProxyList method
                Method getProxyList =
                    clz.getDeclaredMethod("getProxyList",
                                          new Class[] {URL.class, boolean.class});
                proxyList = (java.util.List)getProxyList.invoke(null, new Object[] {url, Boolean.valueOf(false)});
                isProxyList = true;
            } catch (Exception e1) {
                // ignore
            }
            nativeConfigProxyInfo = proxyInfo;
        } catch (Exception e2) { }

        if (isProxyInfo) {
            // looks like, com.sun.deploy.net.proxy.ProxyInfo was returned
            if (nativeConfigProxyInfo.isProxyUsed()) {
                ProxyInfo finfo[] = new ProxyInfo[1];
                // Check for SocksProxy defined..
                if (nativeConfigProxyInfo.isSocksUsed()) {
                    finfo[0] = new PluginProxyInfo(nativeConfigProxyInfo.getSocksProxy(),
                                                   nativeConfigProxyInfo.getSocksPort(),
                                                   true);
                } else {
                    // If no SocksProxy defined, check for Connect/Http Proxy defined..
                    finfo[0] = new PluginProxyInfo(nativeConfigProxyInfo.getProxy(),
                                                   nativeConfigProxyInfo.getPort(),
                                                   false);
                }
                return finfo;
            }
            return null;
        }
        if (proxyList == null) {
            // proxyList == null means there were no list of ProxyInfos, so bail.
            return null;
        }

            java.util.ListIterator iter = proxyList.listIterator();
            ProxyInfo []finfo = new ProxyInfo[proxyList.size()];
            int index = 0;
            // got a list of ProxyInfos (either a List of java.net.Proxy or com.sun.deploy.net.proxy.ProxyInfo).
            while (iter.hasNext()) {
                if (isProxyList) {
                    // a List of java.net.Proxy was returned; a DIRECT one has no address
                    java.net.InetSocketAddress proxyAddress = (java.net.InetSocketAddress)((java.net.Proxy)iter.next()).address();
                    finfo[index] = proxyAddress == null ? null : new PluginProxyInfo(proxyAddress.getHostName(),
                                                       proxyAddress.getPort(),
                                                       false); /* socks is not detected here */
                } else {
                    // a List of com.sun.deploy.net.proxy.ProxyInfo was returned
                    com.sun.deploy.net.proxy.ProxyInfo nextProxy = (com.sun.deploy.net.proxy.ProxyInfo)iter.next();
                    if (nextProxy.isProxyUsed()) {
                        // Check for SocksProxy defined first.
                        if (nextProxy.isSocksUsed()) {
                            finfo[index] = new PluginProxyInfo(nextProxy.getSocksProxy(),
                                                   nextProxy.getSocksPort(),
                                                   true);
                        } else {
                            // If no SocksProxy defined, check for Connect/Http Proxy defined..
                            finfo[index] = new PluginProxyInfo(nextProxy.getProxy(),
                                                   nextProxy.getPort(),
                                                   false);
                        }
                    } else {
                        finfo[index] = null;
                    }
                }
                index++;
            }
            return finfo;
    }
}
