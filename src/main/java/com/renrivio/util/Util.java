package com.renrivio.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common utility functions.
 *
 */
public class Util {
    private static final String className = Util.class.getName();
    private static Logger logger = Logger.getInstance();

    private static final String NULLVERSION = "0.0.0.0"; // default version
    /**
     * Three numeric parts separated by dot or comma, with an optional fourth that may also follow
     * a hyphen. find() takes the first such run in a line.
     */
    private static final String VERSION_REGEX = "\\d+[.,]\\d+[.,]\\d+(?:[.,-]\\d+)?";

    public static String getUserHome() {
        return System.getProperty("user.home");
    }

    public static Properties readProperties(final File file) {
        Properties starterProps = null;

        if (file != null && file.exists()) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                starterProps = new Properties();
                starterProps.load(in);
            } catch (final Exception e) {
                e.printStackTrace();
                // Any load failure returns null rather than a partly filled Properties.
                starterProps = null;
            } finally {
                if (in != null)
                    try {
                        in.close();
                    } catch (IOException e) {
                        // No action
                    }
            }
        }

        return starterProps;
    }

    public static String readVersionFromString(final String line) {
        final Pattern pattern = Pattern.compile(VERSION_REGEX);
        final Matcher matcher = pattern.matcher(line);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Reads a local version file to obtain the version number
     *
     * @param verFile - File name
     * @return locVerStr - String of version, or null if none is found
     */
    public static String readVersion(final File verFile) {
        String locVerStr = null;
        String line = null;
        FileInputStream fin = null;
        BufferedReader rdr = null;
        Matcher matcher = null;
        String versionFound = null;

        // A null verFile throws here, outside the try.
        if (!verFile.exists()) {
            return locVerStr;
        }

        try {
            fin = new FileInputStream(verFile);

            rdr = new BufferedReader(new InputStreamReader(fin));
            final Pattern pattern = Pattern.compile(VERSION_REGEX);

            // Only the first matching line is used. The reader uses the platform default charset.
            while ((line = rdr.readLine()) != null) {
                matcher = pattern.matcher(line);
                if (matcher.find()) {
                    versionFound = matcher.group();
                    locVerStr = versionFound;
                    logger.log(LoggerConstants.INFORMATION, className, "Read version '" + versionFound + "' from '" + verFile + "'");
                    break;
                }
            }
        } catch (final Exception e) {
            logger.log(LoggerConstants.DEBUG, e);
            logger.log(LoggerConstants.INFORMATION, className, "No version information available...");
        } finally {
            // Closing fin also releases the reader wrapped around it.
            if (fin != null) {
                try {
                    fin.close();
                } catch (final Exception ignore) {
                    // Suppress exceptions
                }
            }
        }

        return locVerStr;
    }

    /**
     * @return true if the local version is older than the remote version
     */
    public static boolean needsUpdate(final File localVersionFile, final String remoteVersion) throws Exception {
        logger.log(LoggerConstants.DEBUG, className,
                "needsUpdate() verFile<" + localVersionFile + "> remVerStr<" + remoteVersion + ">");
        String locVerStr = NULLVERSION;

        // The assignment inside the condition runs only for a regular file. A missing file, or one
        // with no readable version, is compared as 0.0.0.0.
        if (localVersionFile.isFile() && ((locVerStr = readVersion(localVersionFile)) == null)) {
            locVerStr = NULLVERSION;
        }

        return needsUpdate(locVerStr, remoteVersion);
    }

    /**
     * A null local version always means an update. The remote version gets no null check.
     */
    public static boolean needsUpdate(final String locVerStrIn, final String remVerStr) {
        if (locVerStrIn == null)
            return true;
        // When the two differ in their number of parts, both are mangled to the three-part form;
        // versions of the same shape are compared as they are.
        final boolean sameShape = locVerStrIn.trim().split("[.,-]").length == remVerStr.split("[.,-]").length;
        final String locVerStr = sameShape ? locVerStrIn.trim() : mangleVersion(locVerStrIn.trim());
        final String remoteVer = sameShape ? remVerStr : mangleVersion(remVerStr);

        boolean status = false;

        logger.log(LoggerConstants.DEBUG, className,
                "needsUpdate() remVerStr<" + remoteVer + "> locVerStr<" + locVerStr + ">");

        final String[] remoteParts = remoteVer.split("[.,-]");
        final String[] localParts = locVerStr.split("[.,-]");

        // Compare the elements of the remote and local versions, element to
        // element.
        // We compare each element in the remote version to the corresponding
        // element
        // in the local version by converting each element to an int and comparing.
        // If one of the versions has fewer elements then exit that routine. Allow
        // the
        // other to provide the result of the update (which should be true because
        // that
        // would be what initiated the update to happen.)

        final int remoteMax = remoteParts.length;
        final int localMax = localParts.length;

        int x = -1;
        int y = -1;

        try {
            // Both indices start at -1 and advance together. Because of short-circuiting, y is not
            // advanced on the check that ends the loop. So when remote has more parts, x stops at
            // the first remote index with no local counterpart, which is where the tail scan below
            // starts.
            while ((x++ < remoteMax - 1) && (y++ < localMax - 1)) {
                final int remVal = Integer.parseInt(remoteParts[x]);
                final int locVal = Integer.parseInt(localParts[y]);

                if (remVal > locVal) {
                    status = true;
                    break; // We can leave now, we know we're newer.
                } else if (remVal < locVal) {
                    status = false;
                    break; // We can leave now, we know they're newer.
                }
            }
            // We've come to the end of one of the version strings.
            // If the remote has more segments than the local and any
            // remaining segment
            // has a value greater than zero, then the local version needs to
            // be updated.
            if (status == false && remoteMax > localMax) {
                for (int i = x; i < remoteMax; i++) {
                    final int val = Integer.parseInt(remoteParts[i]);
                    if (val > 0) {
                        status = true;
                        break;
                    }
                }
            }
        } catch (final NumberFormatException ex) {
            logger.log(LoggerConstants.DEBUG, className, "Error while parsing version string: " + ex.getMessage());
            logger.log(LoggerConstants.DEBUG, className, "Overriding version check, downloading remote component");
            status = true;
        }

        return status;
    }

    /**
     * Versions with three parts are returned unchanged. For any other number of
     * parts the second and third parts are joined, so 1.2.3.4 becomes 1.23.4.
     */
    public static String mangleVersion(final String version) {
        if (version == null) {
            return null;
        }
        final String VERSION_DELIM = "[.,-]";
        final String[] versionArray = version.split(VERSION_DELIM);
        final int arraySize = versionArray.length;

        if (arraySize == 3) {
            return version;
        }

        // Parts 0 and 2 get no leading dot, which joins parts 1 and 2. Commas and hyphens become dots, and
        // two-part input keeps its shape: 1,2 becomes 1.2.
        final StringBuffer sb = new StringBuffer();

        for (int i = 0; i < versionArray.length; i++) {
            if (i != 0 && i != 2) {
                sb.append(".");
            }
            sb.append(versionArray[i]);
        }

        return sb.toString();

    }

    public static double getVersionFromString(final String version) {
        double myversion = 0.0;
        try {
            final StringBuffer buffer = new StringBuffer();

            // We only want to use the first period found
            final int periodIndex = version.indexOf(".");
            // Only the first period is kept and later ones are dropped, so 1.2.3 parses as 1.23.
            // Double.valueOf trims the spaces left by the CR/LF replacement. A null or unparsable
            // input gives 0.0.
            if (periodIndex != -1) {
                buffer.append(version.substring(0, periodIndex + 1));
                final char[] verChars =
                        version.substring(periodIndex + 1, version.length()).replace('\r', ' ').replace('\n', ' ')
                                .toCharArray();

                for (int j = 0; j < verChars.length; j++) {
                    if (verChars[j] != '.') {
                        buffer.append(verChars[j]);
                    }
                }
            } else {
                buffer.append(version);
            }

            logger.log(LoggerConstants.DEBUG, className, "getVersionFromString() myvstr<" + buffer.toString() + ">");
            myversion = Double.valueOf(buffer.toString()).doubleValue();
        } catch (final Exception e) {
            logger.log(LoggerConstants.DEBUG, className,
                    "getVersionFromString() Error while parsing version string [" + version + "]<" + e.getMessage()
                            + ">");
        }
        return myversion;
    }

    public static boolean filesExist(final File[] entries) {
        // An empty array yields true.
        for (int i = 0; i < entries.length; i++) {
            if (!entries[i].exists()) {
                return false;
            }
        }
        return true;
    }

    public static boolean deleteTree(final File file) {
        logger.log(LoggerConstants.DEBUG, className, "Deleting " + file);

        boolean status = true;

        if (file.isDirectory()) {
            final File[] list = file.listFiles();

            // listFiles returns null on an I/O error. The final delete then still runs and fails
            // if the directory is not empty.
            if (list != null) {
                // Children go first because a directory must be empty before delete succeeds. Once
                // one deletion fails, the && skips every later entry and the directory itself.
                for (int i = 0; i < list.length; i++) {
                    if (list[i].isDirectory()) {
                        status = status && deleteTree(list[i]);
                    } else {
                        status = status && list[i].delete();
                    }
                }
            }
        }

        return status && file.delete();
    }

    public static String base64Encode(final String s) {
        String encodedData = null;

        try {
            encodedData = Base64.encodeBytes(s.getBytes("UTF-8"));
        } catch (final UnsupportedEncodingException e) {
            //
            // This expection should never occur, UTF-8 is required
            // by the java specs.
            //

            logger.log(LoggerConstants.ERROR, className, "Error base64 encoding '" + s + "'");
            logger.log(LoggerConstants.ERROR, e);
            encodedData = null;
        }

        return encodedData;
    }

    public static String base64Decode(final String s) {
        String decodedData = null;

        try {
            decodedData = new String(Base64.decode(s), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            //
            // This expection should never occur, UTF-8 is required
            // by the java specs.
            //

            logger.log(LoggerConstants.ERROR, className, "Error base64 decoding '" + s + "'");
            logger.log(LoggerConstants.ERROR, e);
            decodedData = null;
        }

        return decodedData;
    }

    /**
     * Slurps the input stream into a StringBuffer. This method closes the input
     * stream after reading the contents into a String.
     *
     * @param stream Input stream to get the contents of.
     * @param charSet Character set of the input stream.
     * @return The contents of the stream as a String (or null if the stream is null).
     */
    public static String slurpStream(final InputStream stream, final String charSet) throws IOException {
        // Check for null stream
        if (stream == null) {
            return null;
        }

        try {
            final InputStreamReader inputReader = new InputStreamReader(stream, charSet);

            final char[] buffer = new char[512];
            int len;
            final StringBuffer sb = new StringBuffer();

            while ((len = inputReader.read(buffer, 0, buffer.length)) != -1) {
                sb.append(buffer, 0, len);
            }

            return sb.toString();
        } finally {
            // The stream is closed even when the charset is unsupported or a read fails.
            stream.close();
        }
    }
}
