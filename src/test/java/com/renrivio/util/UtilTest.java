/*
 * Checks Util's version helpers, which find, compare and reshape dotted version strings, and its
 * file, stream, Base64 and properties helpers, each fed small inputs written to a temporary
 * folder. Missing files, null versions and malformed text are expected to give null, or true for
 * needsUpdate.
 */
package com.renrivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {
    /**
     * An instance rule gives each test a new folder, removed after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File file(String text) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void readVersionTakesTheFirstVersionInTheFile() throws Exception {
        // The declaration's 1.0 has only two parts and is skipped; 10.71.234 is the first with
        // three parts, ahead of 1.2.3 on the last line.
        assertEquals("10.71.234", Util.readVersion(file("<?xml version=\"1.0\"?>\n<string>10.71.234</string>\n1.2.3\n")));
        assertNull(Util.readVersion(file("no version here 1.2\n")));
        assertNull(Util.readVersion(new File(tmp.getRoot(), "missing")));
        // Commas and a hyphen count as separators and are returned as written.
        assertEquals("1,2,3-4", Util.readVersionFromString("v 1,2,3-4 and 5.6.7"));
        assertNull(Util.readVersionFromString("1.2"));
    }

    @Test
    public void needsUpdateComparesPartByPart() throws Exception {
        // The first argument is the local version and the second the offered one; true means the
        // offered one is newer.
        assertTrue(Util.needsUpdate("10.7.1.234", "10.7.1.235"));
        assertFalse(Util.needsUpdate("10.7.2.1", "10.7.1.235"));
        assertFalse(Util.needsUpdate("1.2.3", "1.2.3"));
        // Missing parts act as zero: 1.2 against 1.2.5 is older, against 1.2.0 equal.
        assertTrue("a longer remote with a non-zero tail", Util.needsUpdate("1.2", "1.2.5"));
        assertFalse(Util.needsUpdate("1.2", "1.2.0"));
        assertTrue("three parts against four are compared mangled", Util.needsUpdate("1.2.3", "1.2.3.0"));
        // 3 beats 2 in the second part, so the larger third part 10 on the remote side does not
        // count.
        assertFalse("four parts against four are compared as they are", Util.needsUpdate("1.3.0.0", "1.2.10.0"));
        // The hyphen is read as a separator here; an unparsable version would give true, as the
        // next line shows.
        assertFalse("a hyphen before the fourth part", Util.needsUpdate("1.2.3-4", "1.2.3.4"));
        assertTrue("unparsable", Util.needsUpdate("1.x.3", "1.2.3"));
        assertTrue(Util.needsUpdate((String) null, "1.2.3"));
        assertTrue("no local file is 0.0.0.0", Util.needsUpdate(new File(tmp.getRoot(), "missing"), "0.0.0.1"));
        assertFalse(Util.needsUpdate(file("10.7.1.234\n"), "10.7.1.234"));
    }

    @Test
    public void mangleVersionJoinsTheSecondAndThirdParts() {
        // The second and third parts are joined with no dot, 2 and 3 giving 23; with fewer than
        // four parts the text comes back unchanged.
        assertEquals("1.23.4", Util.mangleVersion("1.2.3.4"));
        assertEquals("1.2.3", Util.mangleVersion("1.2.3"));
        assertEquals("1.2", Util.mangleVersion("1,2"));
        assertNull(Util.mangleVersion(null));
    }

    @Test
    public void versionAsNumberKeepsOnlyTheFirstDot() {
        // Only the first dot stays a decimal point, so 1.2.3 reads as 1.23 and the trailing CR LF
        // is ignored; text with no number gives 0.0.
        assertEquals(1.23, Util.getVersionFromString("1.2.3\r\n"), 1e-9);
        assertEquals(0.0, Util.getVersionFromString("abc"), 0.0);
    }

    @Test
    public void base64RoundTrip() {
        assertEquals("YWxpY2U6czNjcmV0", Util.base64Encode("alice:s3cret"));
        assertEquals("grüße", Util.base64Decode(Util.base64Encode("grüße")));
    }

    @Test
    public void readPropertiesGivesNullForAMissingOrBadFile() throws Exception {
        assertEquals("v", Util.readProperties(file("k=v\n")).getProperty("k"));
        assertNull(Util.readProperties(new File(tmp.getRoot(), "missing")));
        assertNull(Util.readProperties(file("bad=\\u12")));
    }

    @Test
    public void filesExistAndDeleteTree() throws Exception {
        File dir = tmp.newFolder();
        File inner = new File(dir, "a/b");
        inner.mkdirs();
        File leaf = new File(inner, "c.txt");
        Files.write(leaf.toPath(), "x".getBytes());
        assertTrue(Util.filesExist(new File[] {dir, leaf}));
        // Removes the folder with its nested a/b/c.txt and reports true.
        assertTrue(Util.deleteTree(dir));
        assertFalse(Util.filesExist(new File[] {leaf}));
        assertFalse(dir.exists());
    }

    @Test
    public void slurpStreamReadsAllAndCloses() throws Exception {
        final boolean[] closed = {false};
        // The anonymous subclass records close, showing that slurpStream closes the stream it
        // reads.
        InputStream in = new ByteArrayInputStream("grüße".getBytes("UTF-8")) {
            public void close() {
                closed[0] = true;
            }
        };
        assertEquals("grüße", Util.slurpStream(in, "UTF-8"));
        assertTrue(closed[0]);
        assertNull(Util.slurpStream(null, "UTF-8"));
    }
}
