/*
 * Drives the Mac OS X back end. One test loads NGJApplet on a RecordingPage, then connects,
 * reports and disconnects. The other tests write scutil-style settings to the file named by
 * SCUTIL_PROXY_FILE and call ProxyDetector.detectProxy. They then check the agent option it
 * returns and the properties it saves to PROXY_CONF_FILE. The detected-proxy system property is
 * state shared across tests, so it is cleared after each one.
 */
package com.renrivio.mac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import browser.RecordingPage;
import com.renrivio.ngj.common.util.ProxyDetector;
import com.renrivio.ngj.common.util.ProxyDetectorTest;
import com.renrivio.util.Util;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** The Mac OS X back end, in a JVM of its own whose os.name is Mac OS X (stubs/ng/install --mac). */
public class MacTest {

    @After
    public void clear() {
        // The PAC test sets this property to choose the host:port that goes into --pac-proxy=, and
        // clearing it keeps that value out of later tests.
        System.clearProperty(ProxyDetector.KEY_AV_DETECTED_PORXY);
    }

    /** The settings the scutil stand-in prints, then the option ProxyDetector gives the agent. */
    static String detect(String scutilSettings) throws Exception {
        // The file is rewritten on every call, so each detection sees only the settings passed in.
        Files.write(new File(System.getenv("SCUTIL_PROXY_FILE")).toPath(), scutilSettings.getBytes());
        return ProxyDetector.detectProxy("vpn.example.test");
    }

    static Properties saved() {
        // On Mac the saved settings file must lie under Library/Application Support/Renrivio, not
        // under the Linux folder.
        assertTrue(ProxyDetector.PROXY_CONF_FILE.contains("/Library/Application Support/Renrivio/"));
        return Util.readProperties(new File(ProxyDetector.PROXY_CONF_FILE));
    }

    @Test
    public void connectReportAndDisconnect() throws Exception {
        RecordingPage page = new RecordingPage();
        page.step("load ngj com.renrivio.ngj.NGJApplet codebase=https://127.0.0.1/ngj/ AuthCredential=abc123 "
                + "EndpointAddress=vpn.example.test Realm=Employees");
        assertEquals(0, page.call("ngj.Activate()"));
        page.call("ngj.RefreshStatistics()");
        assertEquals(1, page.call("ngj.ConnectionStatus"));
        assertEquals("10.7.1.234", page.call("ngj.ClientVersion"));
        assertEquals(0, page.call("ngj.Deactivate()"));
        page.step("unload ngj");
        // On Mac the connectoid goes under Library/Application Support/Renrivio in the home
        // folder, where NGJAppletTest on Linux finds it under .renrivio.
        assertTrue(new File(Util.getUserHome(), "Library/Application Support/Renrivio/.ctrc").exists());
    }

    @Test
    public void manualHttpsProxy() throws Exception {
        // HTTPSEnable=1 from scutil is saved as ProxyConfigurationSelected=1. The exceptions list,
        // HTTP proxy and HTTPS port are copied as given.
        assertEquals("--use-proxy", detect("HTTPSEnable=1\nHTTPSProxy=proxy.test\nHTTPSPort=3129\n"
                + "HTTPProxy=web.test\nHTTPPort=3128\nExceptionsList=*.local,169.254/16\n"));
        Properties saved = saved();
        assertEquals("1", saved.getProperty("ProxyConfigurationSelected"));
        assertEquals("*.local,169.254/16", saved.getProperty("ExceptionsList"));
        assertEquals("web.test", saved.getProperty("HTTPProxy"));
        assertEquals("3129", saved.getProperty("HTTPSPort"));
        // An HTTPS proxy with AppleProxyConfigurationSelected=2 and no HTTPSEnable still yields
        // --use-proxy.
        assertEquals("--use-proxy", detect("AppleProxyConfigurationSelected=2\nHTTPSProxy=proxy.test\nHTTPSPort=3129\n"));
        // HTTPS enabled but no HTTPSProxy gives null, so an HTTP proxy alone produces no option.
        assertNull("no HTTPS proxy given", detect("HTTPSEnable=1\nHTTPProxy=web.test\nHTTPPort=3128\n"));
    }

    @Test
    public void autoConfigPac() throws Exception {
        HttpServer server = ProxyDetectorTest.pacServer();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/proxy.pac";
        try {
            // This property supplies the host:port placed after --pac-proxy=.
            System.setProperty(ProxyDetector.KEY_AV_DETECTED_PORXY, "127.0.0.1:3128");
            assertEquals("--pac-proxy=127.0.0.1:3128", detect("ProxyAutoConfigEnable=1\nProxyAutoConfigURLString=" + url + "\n"));
        } finally {
            server.stop(0);
        }
        assertEquals(url, saved().getProperty("ProxyAutoConfigURLString").trim());
        String pac = new String(Files.readAllBytes(new File(ProxyDetector.PROXY_PAC_FILE).toPath()));
        // The PAC saved at PROXY_PAC_FILE gains a rule returning DIRECT for the host that served
        // the script.
        assertTrue(pac, pac.contains("\tif(host == \"127.0.0.1\"){\n\t\treturn \"DIRECT\";"));
    }

    @Test
    public void noProxy() throws Exception {
        // With no settings at all detection gives null, yet the saved file still holds
        // ProxyAutoConfigURLString as an empty string rather than leaving it out.
        assertNull(detect(""));
        assertEquals("", saved().getProperty("ProxyAutoConfigURLString"));
    }
}
