/*
 * Drives the Windows side of the NGJ applet through a RecordingPage: it loads the applet from a
 * prebuilt codebase and calls it as the page script would. Around those calls it creates or
 * deletes the client DLL in WINDIR and the install folder under APPDATA. Tests run in name order
 * and build on each other: a runs with no client, b creates it and expects ngjava.dll and ngj.ver
 * installed, c expects that install to count as current, and d calls the applet after a failed
 * native init.
 */
package com.renrivio.win;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import browser.RecordingPage;
import com.renrivio.locale.Resources;
import com.renrivio.ngj.common.util.win32.Win32Util;
import com.renrivio.util.SessionData;
import com.renrivio.util.Util;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The Windows back end, in a JVM of its own whose os.name is Windows, on the ngjava.dll stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WindowsTest {
    /**
     * A relative path, resolved against the folder the tests run in.
     */
    static final File codebase = new File("target/win/codebase"); // built by stubs/win/build, see pom.xml
    static final File client = new File(System.getenv("WINDIR"), "ngwinx.dll");
    static final File installed = new File(System.getenv("APPDATA"), "Renrivio/NG");
    final RecordingPage page = new RecordingPage();

    @BeforeClass
    public static void noClientInstalled() throws Exception {
        Util.deleteTree(installed);
        client.getParentFile().mkdirs();
        client.delete();
    }

    void load(String params) throws Exception {
        // The step reads "load NAME CLASS key=value...": the applet is registered as ngj, and
        // every word after the class name must be a key=value pair.
        page.step("load ngj com.renrivio.ngj.NGJApplet codebase=" + codebase.getAbsoluteFile().toURI() + " " + params);
    }

    @Test
    public void a_withoutTheWindowsClientNothingIsInstalled() throws Exception {
        load("AuthCredential=abc123 EndpointAddress=vpn.example.test");
        // With no client DLL, Activate gives -1 and the status members read -1 or INIT_FAILED.
        assertEquals(-1, page.call("ngj.Activate()"));
        page.call("ngj.RefreshStatistics()");
        assertEquals(-1, page.call("ngj.ConnectionStatus"));
        assertEquals("INIT_FAILED", page.call("ngj.ConnectionName"));
        assertEquals("INIT_FAILED", page.call("ngj.ClientVersion"));
        assertEquals(-1, page.call("ngj.SessionLength"));
        page.step("unload ngj");
        assertFalse(installed.exists());
    }

    @Test
    public void b_connectThroughTheInstalledLibrary() throws Exception {
        // An empty file is enough for the client check, and it stays in place for tests c and d.
        client.createNewFile();
        load("AuthCredential=abc123 EndpointAddress=vpn.example.test ConfigurationString=Office");
        assertTrue(new File(installed, "ngjava.dll").exists());
        // The installed ngj.ver must carry the same version as the NG_VERSION resource.
        assertEquals(Resources.getInstance().getString("NG_VERSION"), Util.readVersion(new File(installed, "ngj.ver")));
        assertEquals(0, page.call("ngj.Activate()"));
        assertEquals(0, page.call("ngj.RefreshStatistics()"));
        assertEquals(1, page.call("ngj.ConnectionStatus"));
        assertEquals("Office", page.call("ngj.ConnectionName"));
        assertEquals("10.7.1.234", page.call("ngj.ClientVersion"));
        assertEquals(0, page.call("ngj.Deactivate()"));
        page.call("ngj.RefreshStatistics()");
        assertEquals(0, page.call("ngj.ConnectionStatus"));
        page.step("unload ngj");
    }

    @Test
    public void c_currentInstallIsNotFetchedAgain() throws Exception {
        // The codebase points at a folder that does not exist, so installNGJavaDll can return true
        // only by taking b's files as current without fetching.
        SessionData.setSessionData("CODE_BASE", "file:/no/such/codebase/");
        assertTrue(Win32Util.installNGJavaDll());
        load("AuthCredential=abc123 EndpointAddress=vpn.example.test CTSetup=true");
        assertEquals(-1, page.call("ngj.Activate()"));
        page.step("unload ngj");
    }

    @Test
    public void d_afterAFailedNativeInitNothingIsAskedOfIt() throws Exception {
        load("AuthCredential=abc123"); // no EndpointAddress: the native Init refuses
        page.call("ngj.RefreshStatistics()");
        assertEquals("INIT_FAILED", page.call("ngj.ConnectionName"));
        page.step("unload ngj");
    }
}
