/*
 * Builds real jars signed with the JDK's keytool and jarsigner and feeds them to
 * JarInstaller.installJar, which is expected to unpack a jar only when its entries are signed by
 * the certificate SessionData keeps under KEY_AV_CERT, and to refuse entries that would land
 * outside the target folder. It also checks that fetchURL sends the session cookie and decodes
 * UTF-8 split across reads, and that SessionData.storeCertificate keeps the signer only when a
 * cacerts file trusts it. The key store made once in makeKeys reaches every test through static
 * fields.
 */
package com.renrivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrivio.AVConstants;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Component jars: installed only when signed by the certificate SessionData keeps, and fetched with the session cookie. */
public class JarInstallerTest {
    /**
     * Class-level folder, so the key store and the shared install folder last for all tests; tests
     * needing an untouched target take a newFolder.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static File keys;
    static Certificate avCert;

    /**
     * Replaces the first word with the tool's path under the running JVM's home. Reading all
     * output before waitFor keeps the tool from blocking on a full pipe, and merging stderr makes
     * a non-zero exit fail with the tool's whole output as the message.
     */
    static void run(String... command) throws Exception {
        command[0] = System.getProperty("java.home") + "/bin/" + command[0];
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
    }

    /**
     * Writes a new signed jar and leaves the input jar unsigned, so one source jar can be signed
     * under either alias.
     */
    static void sign(File jar, File signed, String alias) throws Exception {
        run("jarsigner", "-keystore", keys.getPath(), "-storepass", "changeit", "-signedjar", signed.getPath(),
                jar.getPath(), alias);
    }

    /** A component jar, with a manifest or without, holding the given entries. */
    static File jar(String name, boolean manifest, String... entries) throws Exception {
        File f = new File(tmp.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(f);
                ZipOutputStream zip = manifest ? new JarOutputStream(out, new Manifest()) : new ZipOutputStream(out)) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write(entry.getBytes());
            }
        }
        return f;
    }

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new File(tmp.getRoot(), "keys.p12");
        // Two RSA key pairs, "av" and "other", go into one PKCS12 store; keytool counts validity
        // in days, so 2 covers a test run.
        for (String[] signer : new String[][] {{"av", "CN=" + AVConstants.AV_NAME + " Test, O=Tests"}, {"other", "CN=Other"}}) {
            run("keytool", "-genkeypair", "-keystore", keys.getPath(), "-storepass", "changeit", "-alias", signer[0],
                    "-dname", signer[1], "-keyalg", "RSA", "-validity", "2");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(keys), "changeit".toCharArray());
        // Kept so install can hand SessionData the same certificate that signed the "av" jars.
        avCert = store.getCertificate("av");
    }

    static void install(File jar) throws Exception {
        // Every install sets the certificate again, because a test may clear SessionData and JUnit
        // promises no order between the tests.
        SessionData.setSessionData(AVConstants.KEY_AV_CERT, avCert);
        // entriesOutsideTheFolderAreRefused passes false with an unsigned jar and still expects
        // the path refusal, not a signature one.
        JarInstaller.installJar(jar.toURI().toURL(), new File(tmp.getRoot(), "installed").getPath(), true);
    }

    static void refused(File jar, String message) throws Exception {
        try {
            install(jar);
            // AssertionError is an Error, so the catch of Exception below does not swallow it and
            // a successful install fails the test.
            throw new AssertionError("installed " + jar);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void signedJarIsInstalledWithoutMetaInf() throws Exception {
        File signed = new File(tmp.getRoot(), "signed.jar");
        // One entry sits in a subfolder, so the install must create sub/ before writing ngj.ver
        // there.
        sign(jar("component.jar", true, "ngjava.dll", "sub/ngj.ver"), signed, "av");
        install(signed);
        File dir = new File(tmp.getRoot(), "installed");
        assertEquals("sub/ngj.ver", new String(Files.readAllBytes(new File(dir, "sub/ngj.ver").toPath())));
        assertTrue(new File(dir, "ngjava.dll").exists());
        // Signing adds a META-INF folder to the jar; the install is expected to leave it out and
        // to delete its downloaded copy of the jar.
        assertFalse(new File(dir, "META-INF").exists());
        assertFalse("the downloaded jar is removed", new File(dir, "signed.jar").exists());
    }

    @Test
    public void unsignedOrForeignJarsAreRefused() throws Exception {
        File bare = jar("bare.jar", false, "a.txt");
        // The message names the copy under installed/, so installJar is expected to download
        // before checking. A jar with no manifest is refused as a whole; one with a manifest but
        // no signature is refused at its first entry, a.txt.
        refused(bare, "The jar " + new File(tmp.getRoot(), "installed/bare.jar") + " is not signed");
        refused(jar("plain.jar", true, "a.txt"), "The jar entry a.txt is not signed");
        File foreign = new File(tmp.getRoot(), "foreign.jar");
        sign(jar("other.jar", true, "b.txt"), foreign, "other");
        // Signed, but by "other", so the check against the kept "av" certificate fails.
        refused(foreign, "The jar entry b.txt is not signed by the trusted certificate");
        // install() is bypassed here because it would put the certificate back; a fresh folder
        // keeps earlier downloads out of the way.
        SessionData.clear();
        try {
            JarInstaller.installJar(foreign.toURI().toURL(), tmp.newFolder().getPath(), true);
            throw new AssertionError("installed without a certificate");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("No trusted certificate is available to verify "));
        }
    }

    @Test
    public void entriesOutsideTheFolderAreRefused() throws Exception {
        File dir = tmp.newFolder();
        try {
            // The entry name ../evil.txt resolves to the parent of dir; the refusal must come
            // before anything is written, as the check below the catch shows.
            JarInstaller.installJar(jar("evil.jar", true, "../evil.txt").toURI().toURL(), dir.getPath(), false);
            throw new AssertionError("installed");
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("lies outside the directory"));
        }
        assertFalse(new File(dir.getParentFile(), "evil.txt").exists());
    }

    @Test
    public void fetchSendsTheSessionCookie() throws Exception {
        // Port 0 lets the OS choose a free port, read back through getAddress. The handler echoes
        // the Cookie header, so the response body shows exactly what fetchURL sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("cookie " + exchange.getRequestHeaders().getFirst("Cookie")).getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // fetchURL is expected to send the value under KEY_EW_COOKIE unchanged as the Cookie
            // header.
            SessionData.setSessionData(AVConstants.KEY_EW_COOKIE, "EXTRAWEB_ID=abc");
            assertEquals("cookie EXTRAWEB_ID=abc",
                    JarInstaller.fetchURL(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/x")));
        } finally {
            server.stop(0);
        }
        // The 1021 a's plus "gr" fill offsets 0 to 1022, and ü takes the two bytes at offsets 1023
        // and 1024, so a 1024-byte read ends between them and decoding each read on its own would
        // garble the text.
        String text = "a".repeat(1021) + "grüße"; // ü spans the first two reads
        File page = tmp.newFile();
        Files.write(page.toPath(), text.getBytes("UTF-8"));
        assertEquals(text, JarInstaller.fetchURL(page.toURI().toURL()));
    }

    /** SessionData loaded from our classes signed by "av", with cacerts trusting the given certificate or not. */
    static Object storedCertificate(boolean trusted) throws Exception {
        // An empty JKS store, or one trusting only "av", which the loaded SessionData finds
        // through the deployment.system.cacerts property.
        KeyStore cacerts = KeyStore.getInstance("JKS");
        cacerts.load(null, null);
        if (trusted) {
            cacerts.setCertificateEntry("av", avCert);
        }
        File cacertsFile = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(cacertsFile)) {
            cacerts.store(out, "changeit".toCharArray());
        }
        // Assumes the classes holding SessionData come from a folder, as Files.walk and relativize
        // need. Packing and signing them with "av" gives the loaded SessionData a code signer to
        // look up in cacerts.
        File classes = new File(SessionData.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File jar = new File(tmp.getRoot(), "classes.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest());
                Stream<Path> files = Files.walk(classes.toPath())) {
            // Casting the method reference to Iterable lets a for-each loop walk the stream;
            // relativize yields entry names such as com/renrivio/util/SessionData.class.
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new ZipEntry(classes.toPath().relativize(f).toString()));
                out.write(Files.readAllBytes(f));
            }
        }
        File signed = tmp.newFile();
        sign(jar, signed, "av");
        System.setProperty("deployment.system.cacerts", cacertsFile.getPath());
        // A null parent makes this loader take SessionData and its helpers only from the signed
        // jar, so their static state is apart from the test's own SessionData and they carry the
        // "av" signature.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {signed.toURI().toURL()}, null)) {
            Class<?> sessionData = loader.loadClass(SessionData.class.getName());
            // Reflection is needed because this class is not the SessionData the test was compiled
            // against.
            sessionData.getMethod("storeCertificate").invoke(null);
            return sessionData.getMethod("getSessionData", Object.class).invoke(null, AVConstants.KEY_AV_CERT);
        } finally {
            // Cleared in finally so a failed load does not leave the property set for other tests.
            System.clearProperty("deployment.system.cacerts");
        }
    }

    @Test
    public void storeCertificateKeepsOnlyATrustedSigner() throws Exception {
        // Each call builds a new loader and a new SessionData, so the untrusted run cannot see the
        // certificate kept by the trusted one.
        assertEquals(avCert, storedCertificate(true));
        assertNull(storedCertificate(false));
    }
}
