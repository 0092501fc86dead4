/*
 * Numeric log levels, from 0 as most severe to 4 as most detailed, and their localized display
 * names.
 */
package com.renrivio.util;

import com.renrivio.locale.Resources;

public interface LoggerConstants {
    public static final int FATAL = 0;
    public static final int ERROR = 1;
    public static final int WARNING = 2;
    public static final int INFORMATION = 3;
    public static final int DEBUG = 4;
    public static final int MAX_LEVEL = DEBUG;
    /**
     * Indexed by level number, so the order must match the constants above; the names are read
     * from Resources when the interface initializes.
     */
    public static final String[] levelNames =
        {
            Resources.getInstance().getString("FATAL"),
            Resources.getInstance().getString("ERROR"),
            Resources.getInstance().getString("WARNING"),
            Resources.getInstance().getString("INFORMATION"),
            Resources.getInstance().getString("DEBUG")
        };
}
