/*
 * Checks that AvPluginProxyServiceProvider turns the proxies chosen by the JVM-wide default
 * ProxySelector into plug-in ProxyInfo entries. A fixed HTTP proxy becomes one entry with its host
 * and port, and the default selector's answer becomes one null entry.
 */
package com.renrivio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.java.browser.net.ProxyInfo;

import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URL;

import org.junit.Test;

/** The plug-in's proxy service, over the DynamicProxyManager stand-in and the JDK's ProxySelector. */
public class AvPluginProxyServiceProviderTest {

    @Test
    public void proxiesOfAUrl() throws Exception {
        URL url = new URL("http://vpn.example.test/ngj/");
        // The default selector is shared by the whole JVM, so it is saved here and put back in the
        // finally block, keeping the fixed proxy away from later tests.
        ProxySelector browser = ProxySelector.getDefault();
        try {
            ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("proxy.test", 3128)));
            ProxyInfo[] proxies = new AvPluginProxyServiceProvider().getProxyInfo(url);
            assertEquals(1, proxies.length);
            assertEquals("proxy.test", proxies[0].getHost());
            assertEquals(3128, proxies[0].getPort());
            assertFalse(proxies[0].isSocks());
        } finally {
            ProxySelector.setDefault(browser);
        }
        // Runs after the restore and expects the default selector's choice for this host to come
        // back as a single null element, not an empty array.
        assertArrayEquals("a direct connection is a null entry", new ProxyInfo[] {null},
                new AvPluginProxyServiceProvider().getProxyInfo(url));
    }
}
