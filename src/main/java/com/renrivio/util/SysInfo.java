/*
 * Reads the OS name and the Java vendor and version once at class load, lowercased, and answers
 * platform questions from flags derived by prefix and substring tests.
 */
package com.renrivio.util;

public class SysInfo {
    private static String os = System.getProperty("os.name").toLowerCase();
    private static String javaVersion = System.getProperty("java.version").toLowerCase();
    private static String javaVendor = System.getProperty("java.vendor").toLowerCase();
    private static boolean mac = os.indexOf("mac") != -1;
    private static boolean macOS9 = os.startsWith("mac os 9");
    /**
     * "Mac OS X" lowercases to "mac os x", which sets mac and macOSX while macOS9 stays false.
     */
    private static boolean macOSX = os.indexOf("mac os x") != -1;
    private static boolean linux = os.startsWith("linux");
    private static boolean windows = os.startsWith("windows");
    /**
     * CE names must match the whole string, with or without the space; isWin32 excludes them from
     * plain Windows.
     */
    private static boolean winCE = os.equals("windowsce") || os.equals("windows ce");
    private static boolean win9x = os.startsWith("windows 9") || os.startsWith("windows m");
    private static boolean appleVM = javaVendor.indexOf("apple") >= 0;
    private static boolean sunVM = javaVendor.indexOf("sun") >= 0;

    public static boolean isMac() {
        return mac;
    }

    public static boolean isMacOS9() {
        return macOS9;
    }

    public static boolean isMacOSX() {
        return macOSX;
    }

    public static boolean isLinux() {
        return linux;
    }

    public static boolean isWindows() {
        return windows;
    }

    public static boolean isWin32() {
        return windows && !winCE;
    }

    public static boolean isWinCE() {
        return winCE;
    }

    public static boolean is9xbased() {
        return win9x;
    }

    /**
     * For os.name "Windows XP", the lowercased "windows xp" starts with "windows" but matches
     * neither CE nor a 9x prefix, so this returns true.
     */
    public static boolean isNTbased() {
        return windows && !winCE && !win9x;
    }

    public static boolean isAppleVM() {
        return appleVM;
    }

    public static boolean isSunVM() {
        return sunVM;
    }

    public static String getOSName() {
        return os;
    }

    public static String getJavaVersion() {
        return javaVersion;
    }

    public static String getJavaVendor() {
        return javaVendor;
    }
}
