/*
 * Plugs a custom HTTP client into the platform's HTTP URL connection. Each path that creates a
 * client (setNewClient, plainConnect, proxiedConnect) builds an AvHTTPClient and keeps it in
 * myHttp, so getProxyAuth can later report the Proxy-Authorization value that client last wrote.
 * The proxy host and port come from the constructor.
 */
package com.renrivio.util;

import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;

import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.Handler;
import sun.net.www.protocol.http.HttpURLConnection;

public class AvHttpURLConnection extends HttpURLConnection {
    private String proxy;
    private int proxyPort;
    private HttpClient myHttp;

    public AvHttpURLConnection(URL url, String proxy, int proxyPort) throws IOException {
        super(url, new Handler());
        this.proxy = proxy;
        this.proxyPort = proxyPort;
    }

    protected void setNewClient(URL u, boolean useCache) throws IOException {
        // no proxy host, -1 for proxyPort
        http = AvHTTPClient.New(u, null, -1, useCache);
        myHttp = http;
    }

    protected void plainConnect() throws IOException {
        if (connected) {
            return;
        }
        // Connects through the constructor's proxy; the early return keeps a second call from
        // replacing an open client.
        http = new AvHTTPClient(url, proxy, proxyPort);
        ps = (PrintStream)http.getOutputStream();
        connected = true;
        myHttp = http;
    }

    protected void proxiedConnect(URL u, String proxyHost, int proxyPort, boolean useCache)
            throws IOException {
        // use the proxy given to the constructor, not the passed-in one.
        http = AvHTTPClient.New(u, this.proxy, this.proxyPort, useCache);
        myHttp = http;
    }
    
    public String getProxyAuth() {
        // Only valid after one of the client-creating methods has run; before that myHttp is null
        // and this throws NullPointerException.
        return ((AvHTTPClient)myHttp).getProxyAuth();
    }
    
    public void doTunneling() throws IOException {
        super.doTunneling();
    }
}
