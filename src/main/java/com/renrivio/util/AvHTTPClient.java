package com.renrivio.util;

import java.io.IOException;
import java.net.URL;

import sun.net.www.MessageHeader;
import sun.net.www.http.HttpClient;
import sun.net.www.http.PosterOutputStream;

public class AvHTTPClient extends HttpClient {
    private String authParam = null;

    public AvHTTPClient(URL url, String proxyHost, int proxyPort) throws IOException {
        super(url, proxyHost, proxyPort);
    }

    // Static factory that hands out this subclass instead of a plain HttpClient.
    public static HttpClient New(URL url, String host, int port, boolean useCache) throws IOException {
        return new AvHTTPClient(url, host, port);
    }

    public void writeRequests(MessageHeader requests, PosterOutputStream poster) throws IOException {
        // remember the proxy authorization header before the request is written out
        authParam = requests.findValue("Proxy-Authorization");
        super.writeRequests(requests, poster);
    }

    String getProxyAuth() {
        return authParam;
    }
}
