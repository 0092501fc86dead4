package com.renrivio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

public class SessionData {
    private static final String className = SessionData.class.getName();

    // something we cache
    private static Hashtable sData = new Hashtable();

    private static Logger logger = Logger.getInstance();

    private static KeyStore myStore = null;

    public static void setSessionData(Object key, Object value) {
        if (key == null || value == null) {
            return;
        }
        sData.put(key, value);
    }

    public static Object getSessionData(Object key) {
        return sData.get(key);
    }

    public static void clear() {
        sData.clear();
    }

    public static void storeCertificate() {
        // verify the class file so we can cache the cert.
        if (sData.get("AV_CERT") == null) {
            try {
                JarURLConnection jarConnection =
                        (JarURLConnection)SessionData.class.getResource("SessionData.class")
                                .openConnection();
                InputStream is = jarConnection.getInputStream();
                byte[] buf = new byte[4096];
                while (is.read(buf) != -1) {
                    ;
                }
                // Fetch the certificate information if any
                Certificate[] cert = jarConnection.getCertificates();
                is.close();
                // is it singed ???
                if (cert != null) {
                    // now loop through the certificates for our class
                    // and see who signed it
                    int trustedCertIdx = -1;
                    for (int i = 0; i < cert.length; i++) {
                        if (isCertificateTrusted(cert[i])) {
                            trustedCertIdx = i;
                            break;
                        }
                    }
                    // got a trusted cert ?
                    if (trustedCertIdx != -1) {
                        // is it exactly what we are looking for ???
                        for (int i = 0; i < cert.length; i++) {
                            X509Certificate x509 = (X509Certificate)cert[i];
                            if (x509.getSubjectDN().toString().toLowerCase().indexOf("sonicwall") != -1) {
                                sData.put("AV_CERT", cert[i]);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.log(LoggerConstants.ERROR, e);
            }
        }
    }

    /**
     * Gets the single instance of KeyStore which will be used to determine if a
     * certificate in a jar file is trusted
     */
    private static KeyStore getKeyStore() {
        if (myStore != null) {
            return myStore;
        } // reuse an existing one
        FileInputStream keySource = null;
        // get whatever is in the cacerts
        try {
            myStore = KeyStore.getInstance("JKS");
            // First try to see if override the deployment system setup value
            String cacertFile =
                    System.getProperty("deployment.system.cacerts") == null ? System
                            .getProperty("deployment.system.security.cacerts") : System
                            .getProperty("deployment.system.cacerts");
            // If this is not specified, then use the default JRE cacert file
            if (cacertFile == null || cacertFile.indexOf("JRE_HOME") >= 0) {
                cacertFile = System.getProperty("java.home");
                cacertFile +=
                        File.separator + "lib" + File.separator + "security" + File.separator
                                + "cacerts";
            }
            // Load the cacerts
            keySource = new FileInputStream(cacertFile);
            myStore.load(keySource, null);
        } catch (Exception e) {
            myStore = null;
            logger.log(LoggerConstants.ERROR, e);
        } finally {
            try {
                if (keySource != null) {
                    keySource.close();
                }
            } catch (Exception e) {
                logger.log(LoggerConstants.WARNING, e);
            }
        }
        return myStore;
    }

    /**
     * Answers if a specific certificate can be found in the consolidatiated
     * list of trusted certs being tracked
     */
    private static boolean isCertificateTrusted(Certificate cert) {
        if (getKeyStore() != null) {
            try {
                String alias = myStore.getCertificateAlias(cert);
                // If no alias is found for an MD2withRSA VeriSign certificate, fall back to the
                // known VeriSign alias, once the certificate is shown signed by that root's key.
                if (alias == null) {
                    String subject = ((X509Certificate)cert).getSubjectDN().toString().toLowerCase();
                    if (subject.indexOf("verisign") != -1 && ((X509Certificate)cert).getSigAlgName().equalsIgnoreCase("MD2withRSA")) {
                        cert.verify(myStore.getCertificate("verisignclass3ca").getPublicKey());
                        alias = "verisignclass3ca";
                    }
                }
                return alias != null ? myStore.isCertificateEntry(alias) : false;
            } catch (Exception e) {
                logger.log(LoggerConstants.DEBUG, e);
                return false;
            }
        } else {
            return false;
        }
    }
}
