/* Stand-in for the Java Plug-in's sun.plugin.net.proxy.PluginProxyInfo: one proxy's address. */
package sun.plugin.net.proxy;

import com.sun.java.browser.net.ProxyInfo;

public class PluginProxyInfo implements ProxyInfo {
    private final String host;
    private final int port;
    private final boolean socks;

    public PluginProxyInfo(String host, int port, boolean socks) {
        this.host = host;
        this.port = port;
        this.socks = socks;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public boolean isSocks() {
        return socks;
    }
}
