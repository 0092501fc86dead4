/*
 * Supplies macOS paths to the Linux-based component: an install directory and an Info.plist inside
 * the application bundle, a per-user support directory, and one lazily created instance.
 */
package com.renrivio.ngj.unix;

import com.renrivio.ngj.NGJComponent;
import com.renrivio.util.Util;

import java.io.File;

public class MacNGJImpl extends LinuxNGJImpl {
    public static final String MAC_NG_PATH = "/Applications/Renrivio Connect.app/Contents/MacOS/bin";

    private static NGJComponent instance = null;

    protected String getInstallPath() {
        return MAC_NG_PATH;
    }

    protected String getVerFile() {
        return "/Applications/Renrivio Connect.app/Contents/Info.plist";
    }


    protected String getConnectoidPath() {
        File f = new File(Util.getUserHome(),
                          "Library/Application Support/Renrivio");
        // Creates the directory and its parents on every call, so the returned path normally
        // exists.
        f.mkdirs();
        return f.toString();
    }

    public static synchronized NGJComponent getInstance() {
        if (instance == null) {
            instance = new MacNGJImpl();
        }
        return instance;
    }


}
