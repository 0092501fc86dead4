/*
 * Exercises NGJApplet through a RecordingPage on Linux. On init the applet stores its parameters
 * in SessionData and signals the page. Only one applet instance is live at a time. Activate,
 * RefreshStatistics and Deactivate drive the agent and report its state. agentLog reads the
 * agent's log so a test can check the command line the applet built. The applet and LinuxNGJImpl's
 * CT setup flag are shared across tests, so both are reset after each one.
 */
package com.renrivio.ngj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import browser.RecordingPage;
import com.renrivio.ngj.common.util.ProxyDetector;
import com.renrivio.ngj.unix.LinuxNGJImpl;
import com.renrivio.util.SessionData;
import com.renrivio.util.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/** NGJApplet as the page loads it, on Linux against the NG agent stand-in (stubs/ng/install). */
public class NGJAppletTest {
    static final String LOAD = "load ngj com.renrivio.ngj.NGJApplet codebase=https://127.0.0.1/ngj/ ";
    final RecordingPage page = new RecordingPage();

    @After
    public void unload() throws Exception {
        if (page.getApplet("ngj") != null) {
            page.step("unload ngj");
        }
        // The CT setup flag lives on the LinuxNGJImpl singleton, so a CTSetup=true load would
        // otherwise leave later tests starting no agent.
        LinuxNGJImpl.getInstance().setCTSetup(false);
    }

    @Test
    public void initKeepsTheSessionDataAndSignalsThePage() throws Exception {
        page.step(LOAD + "AuthCredential=abc ConfigurationString=x");
        // The credential becomes an EXTRAWEB_ID cookie; with no credential the part after = is
        // empty, as the next test shows.
        assertEquals("EXTRAWEB_ID=abc", SessionData.getSessionData("EW_COOKIE"));
        assertEquals("x", SessionData.getSessionData("CONF_STR"));
        assertEquals("https://127.0.0.1/ngj/", SessionData.getSessionData("CODE_BASE"));
        // At init the page gets only agentNG_activate(false), since nothing is active yet.
        assertEquals(Arrays.asList("agentNG_activate(false);"), page.scripts);
    }

    @Test
    public void initWithoutCredentialSendsAnEmptyCookie() throws Exception {
        page.step(LOAD + "EndpointAddress=vpn.example.test");
        assertEquals("EXTRAWEB_ID=", SessionData.getSessionData("EW_COOKIE"));
    }

    @Test
    public void secondAppletWaitsUntilTheFirstIsDestroyed() throws Exception {
        page.step(LOAD + "AuthCredential=abc");
        page.step("load other com.renrivio.ngj.NGJApplet codebase=https://127.0.0.1/other/");
        // A second load while ngj is live leaves ngj as the instance and sends no script. After
        // ngj is unloaded, a fresh load becomes the instance.
        assertSame(page.getApplet("ngj"), NGJApplet.getInstance());
        assertEquals(1, page.scripts.size());
        page.step("unload ngj");
        page.step("load third com.renrivio.ngj.NGJApplet codebase=https://127.0.0.1/third/");
        assertSame(page.getApplet("third"), NGJApplet.getInstance());
        page.step("unload third");
    }

    @Test
    public void connectReportAndDisconnect() throws Exception {
        File ctrc = new File(Util.getUserHome(), ".renrivio/.ctrc");
        // Both files are deleted first, so the values read below must have been written by this
        // Activate.
        ctrc.delete();
        new File(ProxyDetector.PROXY_PAC_FILE).delete();
        page.step(LOAD + "AuthCredential=abc123 EndpointAddress=vpn.example.test Realm=Employees");
        assertEquals(0, page.call("ngj.Activate()"));
        Properties connectoid = Util.readProperties(ctrc);
        assertEquals("vpn.example.test", connectoid.getProperty("vpn.server"));
        assertEquals("Employees", connectoid.getProperty("realm.name"));

        assertEquals(0, page.call("ngj.RefreshStatistics()"));
        assertEquals(1, page.call("ngj.ConnectionStatus"));
        assertEquals("127.0.0.1", page.call("ngj.IpAddress"));
        assertEquals(0, page.call("ngj.RedirectionMode"));
        assertEquals("vpn.example.test", page.call("ngj.ConnectionName"));
        assertTrue((Integer) page.call("ngj.BytesTransferred") > 0);
        assertEquals("10.7.1.234", page.call("ngj.ClientVersion"));
        // No PAC has been reported yet, so getRip gives null.
        assertNull(page.call("ngj.getRip()"));
        String command = agentLog().split("\n")[0];
        // The agent runs in the foreground with the credential after -t, its config folder
        // .renrivio under the home folder, and the server as the last word.
        assertTrue(command, command.startsWith("AvConnect -b --odt --no-detach -t abc123 -y --avconf-dir="
                + Util.getUserHome() + "/.renrivio ") && command.endsWith(" vpn.example.test"));
        // Activate on a session already running returns 1 instead of 0.
        assertEquals("running again", 1, page.call("ngj.Activate()"));

        assertEquals(0, page.call("ngj.Deactivate()"));
        page.call("ngj.RefreshStatistics()");
        assertEquals(0, page.call("ngj.ConnectionStatus"));
    }

    @Test
    public void ctSetupStartsNoAgent() throws Exception {
        String before = agentLog();
        page.step(LOAD + "AuthCredential=abc123 EndpointAddress=vpn.example.test Realm=Employees CTSetup=true");
        assertTrue(LinuxNGJImpl.getInstance().isCTSetup());
        assertEquals(0, page.call("ngj.Activate()"));
        // The agent log is unchanged, so no agent command was run.
        assertEquals(before, agentLog());
    }

    @Test
    public void agentRefusesAnEmptyCredential() throws Exception {
        page.step(LOAD + "EndpointAddress=vpn.example.test Realm=Employees");
        page.call("ngj.Activate()");
        // Activate's result is not checked here; the failure shows only in the agent log and in a
        // status of 0.
        assertTrue(agentLog().contains("authentication failed"));
        page.call("ngj.RefreshStatistics()");
        assertEquals(0, page.call("ngj.ConnectionStatus"));
    }

    /** The agent stand-in's log from its last command line on. */
    static String agentLog() throws Exception {
        File log = new File("/var/run/Renrivio/AvConnect.log");
        String text = log.exists() ? new String(Files.readAllBytes(log.toPath())) : "";
        // lastIndexOf gives -1 when no command is logged, and Math.max turns that into 0 so the
        // whole text comes back. For example, with no log file the result is empty.
        return text.substring(Math.max(0, text.lastIndexOf("AvConnect ")));
    }
}
