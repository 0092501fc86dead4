/*
 * Downloads text and jar archives over URLConnection, sending the session cookie stored under
 * "EW_COOKIE" in SessionData, and unpacks jars into a directory. With verification on, installJar
 * first saves the jar inside the target directory. verifyJarFile then checks that every file entry
 * outside META-INF is signed by the certificate stored as "AV_CERT". unjarToDir extracts from the
 * saved copy, which is deleted afterwards. Without verification the network stream is extracted
 * directly. Failures surface as exceptions, mostly with messages from Resources.
 */
package com.renrivio.util;

import com.renrivio.locale.Resources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JarInstaller {
    private static final String className = JarInstaller.class.getName();

    private static final String META_INF = "META-INF";

    private static Logger logger = Logger.getInstance();

    public static String fetchURL(URL url) throws Exception {

        logger.log(LoggerConstants.DEBUG, className, "fetchURL() url<" + url + ">");
        URLConnection connection = url.openConnection();
        connection.setRequestProperty("Cookie", (String)SessionData.getSessionData("EW_COOKIE"));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        InputStream input = connection.getInputStream();
        try {
            // Stops when read returns -1 at the end of the stream; the whole body is held in
            // memory.
            for (int bytesRead = -1; (bytesRead = input.read(buf)) > 0;) {
                buffer.write(buf, 0, bytesRead);
            }
        } finally {
            input.close();
        }
        // The bytes are always decoded as UTF-8, whatever charset the response declares.
        return buffer.toString("UTF-8");
    }

    public static void installJar(URL jarUrl, String dir, boolean verify) throws Exception {
        File jarFile = null;
        try {
            logger.log(LoggerConstants.DEBUG, className, "installJar() jarUrl<" + jarUrl
                    + "> dir<" + dir + "> verify<" + verify + ">");
            URLConnection connection = jarUrl.openConnection();
            connection.setRequestProperty("Cookie", (String)SessionData.getSessionData("EW_COOKIE"));
            File fdir = new File(dir);
            // mkdirs returns false when the directory already exists, so the result is only logged
            // and never treated as an error.
            boolean mkDir = fdir.mkdirs();
            logger.log(LoggerConstants.DEBUG, className, "installJar() fdir<" + fdir
                    + "> mkDir<" + mkDir + ">");
            // The stream is opened before the branch; the verify path consumes it into a file, and
            // the other path extracts from it directly.
            InputStream inputStream = connection.getInputStream();
            if (verify) {
                // get the filename represented by the URL
                String fileName = jarUrl.getFile();
                logger.log(LoggerConstants.DEBUG, className, "installJar() fileName<" + fileName
                        + ">");
                // Keeps only the text after the last '/', so "/lib/app.jar?v=2" becomes
                // "app.jar?v=2", because URL.getFile includes the query.
                int index = fileName.lastIndexOf("/");
                if (index != -1) {
                    fileName = fileName.substring(index + 1, fileName.length());
                }

                logger.log(LoggerConstants.DEBUG, className, "installJar() New fileName<"
                        + fileName + ">");
                // now write the jar file to the dir location provided.
                jarFile = new File(fdir, fileName);
                // The downloaded copy sits in the target directory itself until the finally block
                // deletes it.
                FileOutputStream output = new FileOutputStream(jarFile);
                int count = 0;
                byte data[] = new byte[4096];
                try {
                    while ((count = inputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }
                } finally {
                    // Both streams are closed even if copying fails, which leaves the network
                    // stream spent.
                    output.close();
                    inputStream.close();
                }
                // verify certificate
                JarFile verifiedJarFile = new JarFile(jarFile);
                try {
                    verifyJarFile(verifiedJarFile);
                } finally {
                    try {
                        verifiedJarFile.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
                logger.log(LoggerConstants.DEBUG, className, "installJar() verified!!!");
                // The network stream was consumed and closed above, so extraction reads the
                // verified file instead.
                inputStream = new FileInputStream(jarFile);
            }
            unjarToDir(fdir, inputStream);
        } finally {
            // Runs on success and on failure; on the unverified path jarFile is still null, so
            // nothing is deleted.
            if (jarFile != null) {
                // try to cleanup - ignore result
                jarFile.delete();
            }
        }
    }

    /**
     * Copies only the current zip entry, because ZipInputStream reports -1 at the entry's end. The
     * fresh buffering wrapper cannot read past it, and the input is left open for the next entry.
     */
    private static final void writeToFile(File file, InputStream is) throws Exception {
        logger.log(LoggerConstants.DEBUG, className, "writeToFile() file<" + file + "> in<" + is
                + ">");
        BufferedInputStream in = new BufferedInputStream(is);
        FileOutputStream out = new FileOutputStream(file);
        int b = 0;
        byte buffer[] = new byte[2048];
        try {
            while ((b = in.read(buffer)) != -1) {
                out.write(buffer, 0, b);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extract the contents of a jar stream, except META-INF entries, into the given directory
     */
    private static final void unjarToDir(File dir, InputStream is) throws Exception {
        logger.log(LoggerConstants.DEBUG, className, "unjarToDir() dir<" + dir + "> in<" + is
                + ">");
        ZipInputStream in = new ZipInputStream(new BufferedInputStream(is));
        ZipEntry entry = null;
        // The trailing separator keeps the prefix test from accepting a sibling: with "/opt/app/",
        // an entry resolving to "/opt/app2/x" fails, and "../x" resolving to "/opt/x" fails too.
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath += File.separator;
        }
        // strip off the META-INF entries from the jar file
        while ((entry = in.getNextEntry()) != null) {
            if (entry.getName().startsWith(META_INF)) {
                continue;
            }
            // Zip names always use '/', which is converted to the platform separator before
            // resolving against the directory.
            File file = new File(dir.getAbsolutePath() + File.separator
                    + entry.getName().replace('/', File.separatorChar));
            logger.log(LoggerConstants.DEBUG, className, "unjarToDir() ZipEntry <" + entry
                    + "> destFile <" + file + ">");
            // The entry name is canonicalized, so ".." segments are resolved before the
            // comparison; a mismatch aborts the whole extraction.
            if (!file.getCanonicalPath().startsWith(dirPath)) {
                in.close();
                throw new Exception("Jar entry <" + entry.getName()
                        + "> lies outside the directory <" + dir + ">");
            }
            // Directory entries produce nothing here; parent directories are created on demand for
            // each file below.
            if (entry.isDirectory()) {
                in.closeEntry();
                continue;
            }
            if (file.getParent() != null) {
                File parent = new File(file.getParent());
                parent.mkdirs();
            }
            // The stream is closed before rethrowing, so a failed write does not leave the archive
            // open.
            try {
                writeToFile(file, in);
            } catch (Exception e) {
                in.close();
                throw e;
            }
            in.closeEntry();
        }
        in.close();
    }

    /**
     * Requires "AV_CERT" to be in SessionData and the jar to have a manifest; otherwise it throws
     * with a localized message naming the jar.
     */
    private static void verifyJarFile(JarFile jarFile) throws Exception {
        // Lets load the certificate information for verification
        X509Certificate gateCert = (X509Certificate)SessionData.getSessionData("AV_CERT");
        if (gateCert == null) {
            String jarName = jarFile.getName();
            String args[] =
                    {
                        jarName
                    };
            String msg =
                    MessageFormat.format(Resources.getInstance().getString("AV_CERT_MISSING"),
                            args);
            throw new Exception(msg);
        }

        // are we signed ???
        if (jarFile.getManifest() == null) {
            String jarName = jarFile.getName();
            String args[] =
                    {
                        jarName
                    };
            String msg = MessageFormat.format(Resources.getInstance().getString("JAR_NOT_SIGNED"),
                    args);
            throw new Exception(msg);
        }

        // The certificates of a jar entry are only available once the entry
        // has been read completely, so first read every entry, then iterate
        // through the entries again, this time verifying.
        Vector jarEntries = new Vector();
        // One buffer is reused for every entry, since the read data is discarded and only the side
        // effect of reading matters.
        byte buffer[] = new byte[8192];
        // Ensure jar contents has been fully read to validate certs. (1)
        for (Enumeration entries = jarFile.entries(); entries.hasMoreElements();) {
            JarEntry entry = (JarEntry)entries.nextElement();
            jarEntries.addElement(entry);
            InputStream is = jarFile.getInputStream(entry);
            // Read in each jar entry. A security exception will
            // be thrown if a signature/digest check fails.
            int count;
            while ((count = is.read(buffer, 0, buffer.length)) != -1) {
                // Don't care
            }
            is.close();
        }
        // After this close, only the collected JarEntry objects are used; the caller's later close
        // of the same JarFile ignores any exception.
        jarFile.close();
        // Verify cert (2)
        for (Enumeration entries = jarEntries.elements(); entries.hasMoreElements();) {
            JarEntry entry = (JarEntry)entries.nextElement();
            String entryName = entry.getName();
            // checks if cert is valid only for file entries outside META-INF.
            if (!entry.isDirectory() && !entryName.startsWith(META_INF)) {
                Certificate certs[] = entry.getCertificates();
                // An entry with a null or empty certificate array counts as unsigned and aborts
                // verification for the whole jar.
                if ((certs == null) || (certs.length == 0)) {
                    String args[] =
                            {
                                entry.toString()
                            };
                    String msg =
                            MessageFormat.format(Resources.getInstance().getString(
                                    "JAR_ENTRY_NOT_SIGNED"), args);
                    throw new Exception(msg);
                } else {
                    // locate your certificate in the list of certs
                    boolean found = false;
                    // A certificate matches only if its subject DN equals the stored one and the
                    // certificate itself is equal. With a chain of leaf and intermediate, either
                    // one may match.
                    for (int i = 0; i < certs.length; i++) {
                        X509Certificate x509 = (X509Certificate)certs[i];
                        // compare subjectDN first ..
                        if (x509.getSubjectDN().equals(gateCert.getSubjectDN())) {
                            // let the security provider compare keys ..
                            if (certs[i].equals(gateCert)) {
                                found = true;
                            }
                        }
                    }

                    // A single file entry without a match rejects the jar, so installJar never
                    // extracts it.
                    if (!found) {
                        String args[] =
                                {
                                    entry.toString()
                                };
                        String msg =
                                MessageFormat.format(Resources.getInstance().getString(
                                        "JAR_NOT_SIGNED_BY_AV"), args);
                        throw new Exception(msg);
                    }
                }
            }
        }
    }
}
