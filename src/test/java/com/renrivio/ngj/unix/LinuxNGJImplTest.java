/*
 * Tests LinuxNGJImpl directly against a control port that agent serves on its own thread. connect
 * writes the port into a temporary file and has the impl open its control socket from it. Each
 * refreshStatistics or getRip call then sends one command line and reads the next scripted answer
 * up to the CONNECT CMD> prompt. Other tests cover the connectoid file, a missing agent binary,
 * version unmangling and capturing Basic proxy credentials. One NGJApplet is loaded for the whole
 * class, and its codebase shows up in the URL getRip returns.
 */
package com.renrivio.ngj.unix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import browser.RecordingPage;
import com.renrivio.util.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LinuxNGJImpl's rules against a control port this test serves, as the NG agent would. */
public class LinuxNGJImplTest {
    static final RecordingPage page = new RecordingPage();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void loadApplet() throws Exception {
        page.step("load ngj com.renrivio.ngj.NGJApplet codebase=http://vpn.example.test/ngj");
    }

    @AfterClass
    public static void unloadApplet() throws Exception {
        page.step("unload ngj");
    }

    /** Serves one control connection: the connect message, then the given answers in turn. */
    static int agent(final String... answers) throws Exception {
        // Port 0 picks a free port, which is returned for connect to write into the socket file.
        final ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = server; Socket c = s.accept()) {
                OutputStream out = c.getOutputStream();
                InputStream in = c.getInputStream();
                // The greeting and first prompt go out before any command, since the impl reads
                // them when it connects.
                out.write("VPN connection established\nCONNECT CMD>".getBytes());
                for (String answer : answers) {
                    // Each answer is written only after a full command line has arrived, which
                    // keeps every answer paired with one request.
                    while (in.read() != '\n') {
                    }
                    out.write(answer.getBytes());
                }
                // This read blocks until the impl sends more or closes, which keeps the connection
                // open after the last answer.
                in.read();
            } catch (Exception e) {
            }
        }).start();
        return server.getLocalPort();
    }

    LinuxNGJImpl connect(int port) throws Exception {
        return connect(new LinuxNGJImpl(), port);
    }

    LinuxNGJImpl connect(LinuxNGJImpl impl, int port) throws Exception {
        File sock = tmp.newFile();
        try (FileWriter w = new FileWriter(sock)) {
            w.write(String.valueOf(port));
        }
        // The impl is marked activated by hand, skipping activate, which would try to run the
        // agent.
        impl.activated = true;
        impl.connectControlSocket(sock, 0);
        return impl;
    }

    @Test
    public void statisticsRules() throws Exception {
        // Fields are split on ####: address, mode, name, session length, then two counts. The
        // second answer has no newline before the prompt. The third has only three fields. The
        // fourth has non-numeric mode, length and second count.
        LinuxNGJImpl impl = connect(agent("10.0.0.5####1####vpn####30####100####50\nCONNECT CMD>",
                "10.0.0.6####2####other####40####1####1CONNECT CMD>",
                "10.0.0.7####2####other\nCONNECT CMD>",
                "10.0.0.8####x####third####y####5####z\nCONNECT CMD>"));
        impl.refreshStatistics();
        assertEquals("10.0.0.5", impl.getIpAddress());
        assertEquals(1, impl.getRedirectionMode());
        assertEquals("vpn", impl.getConnectionName());
        assertEquals(30, impl.getSessionLength());
        // Data transferred is the sum of the last two fields: 100 + 50 = 150.
        assertEquals(150, impl.getDataTransferred());
        assertEquals(1, impl.getConnectionStatus());

        impl.refreshStatistics(); // no newline: the old values stay
        impl.refreshStatistics(); // fewer than six fields: the old values stay
        assertEquals("10.0.0.5", impl.getIpAddress());
        assertEquals(30, impl.getSessionLength());

        // In the fourth answer x, y and z do not parse. Mode and session length keep 1 and 30, and
        // the data total stays 150 instead of taking the 5.
        impl.refreshStatistics(); // non-numeric fields are skipped, the rest taken
        assertEquals("10.0.0.8", impl.getIpAddress());
        assertEquals(1, impl.getRedirectionMode());
        assertEquals("third", impl.getConnectionName());
        assertEquals(30, impl.getSessionLength());
        assertEquals(150, impl.getDataTransferred());
    }

    @Test
    public void idleTimeoutAndExpiryStatus() throws Exception {
        LinuxNGJImpl idle = connect(agent("Idle timeout\nCONNECT CMD>"));
        idle.refreshStatistics();
        // "Idle timeout" maps to status -2; below, "Session Expired" maps to -3.
        assertEquals(-2, idle.getConnectionStatus());
        // The monitor thread is taken before controlSocketDown and then joined, so the old session
        // has ended before the same impl connects again.
        Thread session = idle.monitor;
        idle.controlSocketDown();
        session.join();
        connect(idle, agent());
        // Connecting again moves the status from -2 back to 1.
        assertEquals("a new session is no longer timed out", 1, idle.getConnectionStatus());
        LinuxNGJImpl expired = connect(agent("Session Expired\nCONNECT CMD>"));
        expired.refreshStatistics();
        assertEquals(-3, expired.getConnectionStatus());
    }

    @Test
    public void ripNamesTheProxyPageOnceTheAgentReportsThePac() throws Exception {
        LinuxNGJImpl impl = connect(agent("none\nCONNECT CMD>", "/home/u/.renrivio/.AvConnect.pac\nCONNECT CMD>"));
        // The first getRip gets "none" and returns null. The second gets a PAC path and returns
        // the ffproxy page under the loaded codebase.
        assertNull(impl.getRip());
        assertEquals("jar:http://vpn.example.test/ngj/ffproxy.jar!/ffproxy.html", impl.getRip());
    }

    @Test
    public void connectoidWrittenOnlyWhenServerOrRealmIsMissing() throws Exception {
        final File dir = tmp.newFolder();
        LinuxNGJImpl impl = new LinuxNGJImpl() {
            {
                // The instance initializer sets the fields directly, and getConnectoidPath is
                // overridden so .ctrc lands in a temporary folder.
                server = "vpn.example.test";
                realm = "Employees";
            }

            protected String getConnectoidPath() {
                return dir.getPath();
            }
        };
        File ctrc = new File(dir, ".ctrc");
        Files.write(ctrc.toPath(), "vpn.server=old.example.test\n".getBytes());
        // With realm.name missing, checkConnectoid writes both the impl's server and realm,
        // replacing the old server.
        impl.checkConnectoid();
        assertEquals("Employees", Util.readProperties(ctrc).getProperty("realm.name"));
        assertEquals("vpn.example.test", Util.readProperties(ctrc).getProperty("vpn.server"));

        Files.write(ctrc.toPath(), "vpn.server=old.example.test\nrealm.name=Old\n".getBytes());
        // With both keys present the file is left alone, so the old server stays.
        impl.checkConnectoid();
        assertEquals("old.example.test", Util.readProperties(ctrc).getProperty("vpn.server"));
    }

    @Test
    public void anAgentThatCannotStartIsAFailure() throws Exception {
        final File dir = tmp.newFolder(); // holds no AvConnect
        LinuxNGJImpl impl = new LinuxNGJImpl() {
            {
                server = "vpn.example.test";
                realm = "Employees";
                authCredentials = "abc123";
            }

            protected String getInstallPath() {
                return dir.getPath();
            }
        };
        // activate returns -1 when the install folder holds no agent to run.
        assertEquals(-1, impl.activate());
    }

    @Test
    public void unmangleVersionSplitsTheSecondPart() {
        assertEquals("10.7.1.234", new LinuxNGJImpl().unmangleVersion("10.71.234"));
    }

    /** A proxy on 127.0.0.1 that asks for Basic credentials, then answers 200: its port. */
    public static int basicAuthProxy() throws Exception {
        final ServerSocket proxy = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = proxy) {
                // The first connection is answered 407 with a Basic challenge and the second 200
                // OK. The server is then closed, so only two connections are ever served.
                for (String answer : new String[] {
                        "407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"",
                        "200 OK" }) {
                    try (Socket c = s.accept()) {
                        // A single read of up to 4096 bytes takes the request, whose content is
                        // not checked.
                        c.getInputStream().read(new byte[4096]);
                        c.getOutputStream().write(("HTTP/1.1 " + answer
                                + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
                    }
                }
            } catch (Exception e) {
            }
        }).start();
        return proxy.getLocalPort();
    }

    /** Makes the browser use a proxy that asks for alice's credentials; gives the browser's own selector. */
    public static ProxySelector useProxy(int port) {
        ProxySelector browser = ProxySelector.getDefault();
        // Every lookup through the default selector now goes to the local proxy, and the
        // authenticator answers any request with a fixed user and password.
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress("127.0.0.1", port)));
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("alice", "s3cret".toCharArray());
            }
        });
        return browser;
    }

    @Test
    public void initCapturesTheProxyCredential() throws Exception {
        ProxySelector browser = useProxy(basicAuthProxy());
        try {
            LinuxNGJImpl impl = new LinuxNGJImpl();
            // init meets the 407, gets credentials from the authenticator and keeps their
            // user:password in Base64 as proxyAuth.
            assertEquals(0, impl.init("vpn.example.test", "abc", "Employees"));
            assertTrue(impl.usingProxy());
            assertEquals(Util.base64Encode("alice:s3cret"), impl.proxyAuth);
        } finally {
            // The default selector and authenticator are JVM-wide, so both are restored even when
            // an assertion fails.
            ProxySelector.setDefault(browser);
            Authenticator.setDefault(null);
        }
    }
}
