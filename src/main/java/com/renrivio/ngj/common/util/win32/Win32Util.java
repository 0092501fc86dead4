/*
 * Makes a native library available to this JVM on Windows. It first requires ngwinx.dll under the
 * Windows directory. It then compares the NG_VERSION resource with a version file in a per-user
 * folder under APPDATA to decide whether ngjava.jar from the session code base must be handed to
 * JarInstaller for that folder. In either case it finishes by loading ngjava.dll from that folder.
 * Any Throwable along the way is logged and reported as false.
 */
package com.renrivio.ngj.common.util.win32;

import com.renrivio.locale.Resources;
import com.renrivio.util.EnvReader;
import com.renrivio.util.JarInstaller;
import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.SessionData;
import com.renrivio.util.Util;

import java.io.File;
import java.net.URL;

public class Win32Util {
    private static final Logger logger = Logger.getInstance();
    private static final String className = Win32Util.class.getName();
    /**
     * When true, installNGJavaDll returns at once without touching the file system or loading
     * anything.
     */
    private static boolean installed = false;
    /**
     * Version file kept in the install folder; Util.needsUpdate compares it with NG_VERSION.
     */
    private final static String ngjVerFile = "ngj.ver";

    /**
     * Returns true only after System.load has run without throwing, and false when ngwinx.dll is
     * absent or any step throws.
     */
    public static boolean installNGJavaDll() {
        if (installed) {
            // already installed
            return installed;
        }

        try {
            /**
             * Deploy NGJava.dll DLL in %APPDATA%\Aventail\NG
             */
            String appDataDir = System.getenv("APPDATA");
            String winDirStr = System.getenv("WINDIR");
            // If either variable is missing from the process environment, both are read again
            // through EnvReader, so the two paths always come from the same source.
            if (appDataDir == null || winDirStr == null) {
        		appDataDir = EnvReader.getInstance().getOSEnv("APPDATA");
        		winDirStr = EnvReader.getInstance().getOSEnv("WINDIR");
            }
                        
            
            
            // For example, APPDATA=C:\Users\x\AppData\Roaming gives
            // C:\Users\x\AppData\Roaming\Renrivio\NG.
            String instDirStr = appDataDir + File.separator + "Renrivio" + File.separator + "NG";   // %APPDATA%\Aventail\NG
            File instDir = new File(instDirStr);
            File winDir = new File(winDirStr);
            logger.log(LoggerConstants.DEBUG, className, "installNGJavaDll() instDir<" + instDir + ">");
            logger.log(LoggerConstants.DEBUG, className, "installNGJavaDll() winDir<" + winDir + ">");

            File ngJavaLib = new File(instDir, "ngjava.dll");
            File ngWinxLib = new File(winDir, "ngwinx.dll");   // expected under the Windows directory
            logger.log(LoggerConstants.DEBUG, className, "installNGJavaDll() ngJavaLib<" + ngJavaLib + ">");

            // Checked before any download, so a missing ngwinx.dll leaves the install folder
            // untouched and loads nothing.
            if (!ngWinxLib.exists()) {
                logger.log(LoggerConstants.FATAL, className, "installNGJavaDll() NATIVE LIBRARY NGWINX.DLL<" + ngWinxLib + "> MISSING!!! ");
                return false;
            }

            String version = Resources.getInstance().getString("NG_VERSION");
            logger.log(LoggerConstants.DEBUG, className, "installNGJavaDll() version<" + version + ">");

            boolean needInstallation = true;
            if (version == null) {
                // version is not defined, so - default to "always install" rule.  
                needInstallation = true;
            } else {
                /*
                 * Check current installed version
                 */
                File verFile = new File(instDirStr + File.separator + ngjVerFile);
                // A non-null version is installed only when needsUpdate reports that the stored
                // version file differs or is absent.
                needInstallation = Util.needsUpdate(verFile, version);
            }

            if (needInstallation) {
                String codeBase = (String) SessionData.getSessionData("CODE_BASE");
                logger.log(LoggerConstants.DEBUG, className, "installNGJavaDll() codeBase<" + codeBase + ">");

                // Install ngjava.jar into %APPDATA%\Aventail\NG folder
                JarInstaller.installJar((new URL(codeBase + "ngjava.jar")), instDir.getAbsolutePath(), false);
                // The same absolute path is loaded after a fresh install as in the no-install
                // branch.
                System.load(ngJavaLib.getAbsolutePath());
                return true;
            } else {
                /*
                 * Just load installed DLL and return "true".
                 */
                System.load(ngJavaLib.getAbsolutePath());
                return true;
            }
        } catch (Throwable th) {
            // Catching Throwable also covers UnsatisfiedLinkError from System.load and
            // MalformedURLException from the jar URL.
            logger.log(LoggerConstants.ERROR, th);
            return false;
        }
    }

}
