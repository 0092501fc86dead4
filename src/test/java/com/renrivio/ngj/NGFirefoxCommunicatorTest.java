/*
 * Tests NGFirefoxCommunicator, loaded under the name ffproxy. It reads the browser's proxy
 * settings from the file named by the browser.proxy system property and saves them to
 * PROXY_CONF_FILE. It signals the page through scripts that the RecordingPage records. Each test
 * starts with no saved file and a default ProxySelector pointing at a local proxy that asks for
 * Basic credentials. Afterwards the earlier selector and a null authenticator are put back, and
 * any loaded applets are unloaded. The scripts are compared as exact lists, so their order is part
 * of what is checked.
 */
package com.renrivio.ngj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import browser.RecordingPage;
import com.renrivio.ngj.common.util.ProxyDetector;
import com.renrivio.ngj.unix.LinuxNGJImplTest;
import com.renrivio.util.Util;

import java.io.File;
import java.net.Authenticator;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Capturing the browser's proxy settings, and connecting through the browser's proxy. */
public class NGFirefoxCommunicatorTest {
    static final String LOAD = "load ffproxy com.renrivio.ngj.NGFirefoxCommunicator codebase=http://vpn.example.test/ngj";
    final File browserSettings = new File(Util.getUserHome(), "browser.properties");
    final File saved = new File(ProxyDetector.PROXY_CONF_FILE);
    ProxySelector browser;
    RecordingPage page;

    @Before
    public void browserUsesAProxy() throws Exception {
        // A saved file left by another test would change what a load keeps, since an existing
        // saved file is left alone when the browser already uses our PAC.
        saved.delete();
        System.setProperty("browser.proxy", browserSettings.getPath());
        page = new RecordingPage();
        // useProxy returns the selector that was in place before it; restore and the
        // direct-browser test reinstate it.
        browser = LinuxNGJImplTest.useProxy(LinuxNGJImplTest.basicAuthProxy());
    }

    @After
    public void restore() throws Exception {
        ProxySelector.setDefault(browser);
        Authenticator.setDefault(null);
        // The null check skips names a test never loaded, and unloading the rest leaves no applet
        // live for the next test.
        for (String name : new String[] {"ffproxy", "ngj"}) {
            if (page.getApplet(name) != null) {
                page.step("unload " + name);
            }
        }
    }

    void browserSettings(String text) throws Exception {
        Files.write(browserSettings.toPath(), text.getBytes());
    }

    @Test
    public void connectThroughTheBrowsersProxy() throws Exception {
        browserSettings("ProxyConfigurationSelected=1\nHTTPProxy=proxy.test\nHTTPPort=3128\n"
                + "HTTPSProxy=proxy.test\nHTTPSPort=3129\nExceptionsList=*.local\n");
        page.step("load ngj com.renrivio.ngj.NGJApplet codebase=http://vpn.example.test/ngj "
                + "AuthCredential=abc123 EndpointAddress=vpn.example.test Realm=Employees");
        assertEquals(0, page.call("ngj.Activate()"));
        page.step(LOAD);
        assertEquals(0, page.call("ngj.PorxyActivate()"));
        // The scripts come in this order: activation, then injecting the ffproxy page from the jar
        // under the codebase, then the settings request, porxyReady and finally ngReady.
        assertEquals(Arrays.asList("agentNG_activate(true);",
                "injectPorxy(\"jar:http://vpn.example.test/ngj/ffproxy.jar!/ffproxy.html\");",
                "getPorxySettings();", "porxyReady();", "ngReady();"), page.scripts);
        String command = NGJAppletTest.agentLog().split("\n")[0];
        // The browser's proxy first answered 407 and then 200. So the agent command carries
        // --use-proxy and --proxy-auth with the Base64 of the user:password the authenticator
        // gave.
        assertTrue(command, command.endsWith(" --use-proxy --proxy-auth=" + Util.base64Encode("alice:s3cret")
                + " vpn.example.test"));
        String pac = new String(Files.readAllBytes(new File(ProxyDetector.PROXY_PAC_FILE).toPath()));
        // The generated PAC holds the HTTPS proxy and the exceptions list taken from the browser
        // settings.
        assertTrue(pac.contains("\"https\": \"PROXY proxy.test:3129\"") && pac.contains("\"*.local\""));

        page.call("ffproxy.setMozPorxySettings()");
        assertEquals("file://" + ProxyDetector.PROXY_PAC_FILE,
                Util.readProperties(browserSettings).getProperty("ProxyAutoConfigURLString"));
        // Once the PAC is in place, getRip names the injected ffproxy page.
        assertEquals("jar:http://vpn.example.test/ngj/ffproxy.jar!/ffproxy.html", page.call("ngj.getRip()"));
        assertEquals(0, page.call("ngj.Deactivate()"));
    }

    @Test
    public void leftoverPacUrlIsBlankedInManualMode() throws Exception {
        // In manual mode (1), a PAC URL still pointing at our own PAC file is saved as an empty
        // string. With no NGJApplet loaded, only the settings request and porxyReady are sent.
        browserSettings("ProxyConfigurationSelected=1\nProxyAutoConfigURLString=file://" + ProxyDetector.PROXY_PAC_FILE + "\n");
        page.step(LOAD);
        assertEquals("", Util.readProperties(saved).getProperty("ProxyAutoConfigURLString"));
        assertEquals(Arrays.asList("getPorxySettings();", "porxyReady();"), page.scripts);
    }

    @Test
    public void directBrowserIsReadyAtOnce() throws Exception {
        // The selector from before the test replaces the proxy one, so the browser finds no proxy.
        // Then only ngReady is sent and no settings file is saved.
        ProxySelector.setDefault(browser);
        page.step("load ffproxy com.renrivio.ngj.NGFirefoxCommunicator codebase=http://127.0.0.1/ngj");
        assertEquals(Arrays.asList("ngReady();"), page.scripts);
        assertFalse(saved.exists());
    }

    @Test
    public void settingsWithNothingToRestoreAreRejected() throws Exception {
        // Mode 3, and mode 2 with no PAC URL, each draw a getPorxySettings request but no ready
        // signal and nothing saved. A later setMozPorxySettings then adds no script, leaving the
        // count at 2.
        browserSettings("ProxyConfigurationSelected=3\n");
        page.step(LOAD);
        browserSettings("ProxyConfigurationSelected=2\n");
        page.step("load other com.renrivio.ngj.NGFirefoxCommunicator codebase=http://vpn.example.test/ngj");
        assertEquals(Arrays.asList("getPorxySettings();", "getPorxySettings();"), page.scripts);
        assertFalse(saved.exists());
        page.call("other.setMozPorxySettings()");
        assertEquals(2, page.scripts.size());
    }

    @Test
    public void browserAlreadyOnOurPacKeepsTheSavedOriginals() throws Exception {
        // Originals are already saved and the browser sits in PAC mode on our own PAC file. So the
        // load keeps the saved mode 1 and HTTP proxy instead of overwriting them.
        Files.write(saved.toPath(), "ProxyConfigurationSelected=1\nHTTPProxy=proxy.test\n".getBytes());
        browserSettings("ProxyConfigurationSelected=2\nProxyAutoConfigURLString=file://" + ProxyDetector.PROXY_PAC_FILE + "\n");
        page.step(LOAD);
        Properties kept = Util.readProperties(saved);
        assertEquals("1", kept.getProperty("ProxyConfigurationSelected"));
        assertEquals("proxy.test", kept.getProperty("HTTPProxy"));
        assertEquals("porxyReady();", page.scripts.get(1));
    }

    @Test
    public void ripOnlySignalsReadyAndPointsTheBrowserAtOurPac() throws Exception {
        browserSettings("ProxyConfigurationSelected=1\n");
        // With NGJ_RIP=true the load only signals ngReady and saves nothing. setMozPorxySettings
        // then sends setPorxySettings with the PAC file URL and switches the browser to mode 2.
        page.step(LOAD + " NGJ_RIP=true");
        page.call("ffproxy.setMozPorxySettings()");
        assertEquals(Arrays.asList("ngReady();", "setPorxySettings(\"file://" + ProxyDetector.PROXY_PAC_FILE + "\");"),
                page.scripts);
        assertEquals("2", Util.readProperties(browserSettings).getProperty("ProxyConfigurationSelected"));
        assertFalse(saved.exists());
    }
}
