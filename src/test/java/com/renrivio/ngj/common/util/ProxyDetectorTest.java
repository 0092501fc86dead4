/*
 * Checks ProxyDetector on Linux. Each test writes browser settings to PROXY_CONF_FILE and calls
 * detectProxy. It then checks the returned agent option and the PAC written to PROXY_PAC_FILE.
 * pacServer serves a fixed PAC script over a local HTTP server and is reused by MacTest. The
 * detected-proxy system property is set by the PAC tests, so it is cleared after each test.
 */
package com.renrivio.ngj.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** ProxyDetector on Linux: the saved browser settings turned into the agent's proxy option. */
public class ProxyDetectorTest {
    static final String PAC = "function FindProxyForURL(url, host) {\n\treturn \"PROXY up.test:8080\";\n}\n";

    @After
    public void clear() {
        System.clearProperty(ProxyDetector.KEY_AV_DETECTED_PORXY);
    }

    /** Serves PAC, a script whose answer is PROXY up.test:8080, at /proxy.pac on 127.0.0.1. */
    public static HttpServer pacServer() throws Exception {
        // Port 0 lets the system pick a free port, which callers read back from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/proxy.pac", exchange -> {
            // PAC is plain ASCII, so its character length equals the byte count given as
            // Content-Length.
            exchange.sendResponseHeaders(200, PAC.length());
            exchange.getResponseBody().write(PAC.getBytes());
            exchange.close();
        });
        server.start();
        return server;
    }

    static String detect(String savedSettings) throws Exception {
        Files.write(new File(ProxyDetector.PROXY_CONF_FILE).toPath(), savedSettings.getBytes());
        return ProxyDetector.detectProxy("vpn.example.test");
    }

    static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void manualSettingsWriteThePacFromTheTemplate() throws Exception {
        assertEquals("--use-proxy", detect("ProxyConfigurationSelected=1\nHTTPProxy=h.test\nHTTPPort=3128\n"
                + "HTTPSProxy=s.test\nHTTPSPort=3129\nSOCKSProxy=k.test\nSOCKSPort=1080\nExceptionsList=*.local\n"));
        String pac = read(ProxyDetector.PROXY_PAC_FILE);
        // Mode 1 fills the template with the exceptions and the HTTP, HTTPS and SOCKS entries. The
        // template's condition then reads "if (false &&".
        assertTrue(pac, pac.contains("var exceptions = \"*.local\"") && pac.contains("\"http\": \"PROXY h.test:3128\"")
                && pac.contains("\"https\": \"PROXY s.test:3129\"") && pac.contains("|| \"SOCKS k.test:1080\"")
                && pac.contains("if (false &&"));
        // The same PAC text is also written to USER_PAC_FILE.
        assertEquals(pac, read(ProxyDetector.USER_PAC_FILE));
    }

    @Test
    public void autoConfigPacGetsADirectRuleForItsHost() throws Exception {
        HttpServer server = pacServer();
        try {
            System.setProperty(ProxyDetector.KEY_AV_DETECTED_PORXY, "127.0.0.1:3128");
            assertEquals("--pac-proxy=127.0.0.1:3128", detect("ProxyConfigurationSelected=2\nProxyAutoConfigURLString="
                    + "http\\://127.0.0.1\\:" + server.getAddress().getPort() + "/proxy.pac\n"));
        } finally {
            server.stop(0);
        }
        String pac = read(ProxyDetector.PROXY_PAC_FILE);
        // The downloaded script is kept whole, after an inserted rule that returns DIRECT for the
        // PAC's own host.
        assertTrue(pac, pac.startsWith("function FindProxyForURL(url, host) {\n\tif(host == \"127.0.0.1\"){\n\t\treturn \"DIRECT\";"));
        assertTrue(pac.endsWith("return \"PROXY up.test:8080\";\n}\n"));
    }

    @Test
    public void unreadablePacFallsBackToDirect() throws Exception {
        System.setProperty(ProxyDetector.KEY_AV_DETECTED_PORXY, "127.0.0.1:3128");
        // A PAC URL that cannot be read yields --pac-proxy=DIRECT instead of the detected proxy,
        // and the written PAC returns DIRECT.
        assertEquals("--pac-proxy=DIRECT", detect("ProxyConfigurationSelected=2\nProxyAutoConfigURLString=/no/such.pac\n"));
        assertTrue(read(ProxyDetector.PROXY_PAC_FILE).contains("return \"DIRECT\";"));
    }

    @Test
    public void directModeAndMissingSettingsGiveNoOption() throws Exception {
        // Mode 3 and a missing settings file both give null.
        assertNull(detect("ProxyConfigurationSelected=3\n"));
        new File(ProxyDetector.PROXY_CONF_FILE).delete();
        assertNull(ProxyDetector.detectProxy("vpn.example.test"));
    }

    @Test
    public void proxyForProtocol() {
        Properties p = new Properties();
        p.setProperty("HTTPProxy", "h.test");
        p.setProperty("HTTPPort", "3128");
        p.setProperty("SOCKSProxy", "k.test");
        p.setProperty("FTPProxy", "f.test");
        p.setProperty("GopherProxy", " ");
        // HTTP with a port gives "PROXY host:port" and SOCKS with no port gives "SOCKS host". A
        // blank host or a null protocol gives an empty string.
        assertEquals("PROXY h.test:3128", ProxyDetector.getProxyForProtocol(p, "HTTP"));
        assertEquals("SOCKS k.test", ProxyDetector.getProxyForProtocol(p, "SOCKS"));
        assertEquals("", ProxyDetector.getProxyForProtocol(p, "Gopher"));
        assertEquals("", ProxyDetector.getProxyForProtocol(p, null));
    }
}
