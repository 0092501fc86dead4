package com.renrivio.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

public class EnvReader {
    /** Constant string holding OS variable name. */
    public static final String WIN_ENV_APPDATA = "APPDATA";

    /** Constant string holding OS variable name. */
    public static final String WIN_ENV_WINDIR = "WINDIR";

    /** Constant string holding OS variable name. */
    public static final String WIN_ENV_SYSTEMROOT = "SYSTEMROOT";

    /** Constant string holding OS variable name. */
    public static final String LX_ENV_HOME = "HOME";

    /** Constant string holding OS variable name. */
    public static final String LX_ENV_USER = "USER";

    private static final String className = EnvReader.class.getName();

    private static final Properties osProps = new Properties();

    private static final boolean isWin = SysInfo.isWin32();

    private static EnvReader instance;

    private EnvReader() {
    }

    /**
     * Returns the singleton instance of this class. 
     * It is created when the class is loaded.
     *  
     * @return the singleton EnvReader.
     */
    public static EnvReader getInstance() {
        return instance;
    }

    /**
     * Get a list contains all OS envirnoment values.
     * 
     * @return a list contains all OS variables.
     */
    public Properties getOSEnvList() {
        return (Properties) osProps.clone();
    }

    /**
     * Return the value of a given OS variable name.
     * 
     * @param var OS variable name.
     * @return the corresponding OS value. null if not found.
     */
    public String getOSEnv(String var) {
        return osProps.getProperty(isWin ? var.toUpperCase() : var);
    }

    static {
        // loads all OS variable names and values into a properties.
        String cmdline[] =
            SysInfo.is9xbased() ? new String[] { "command.com", "/c", "set" }
                : SysInfo.isNTbased() ? new String[] { "cmd.exe", "/c", "set" }
                    : new String[] { "/bin/bash", "-l", "-c", "env" };
        Logger logger = Logger.getInstance();
        try {
            Process proc = Runtime.getRuntime().exec(cmdline);
            BufferedReader reader =
                new BufferedReader(new InputStreamReader(proc.getInputStream()));
            String str;
            while ((str = reader.readLine()) != null) {
                int pos = str.indexOf('=');
                if (pos == -1) {
                    // ignore invalid system variables.
                    continue;
                }
                String var = str.substring(0, pos);
                String val = str.substring(pos + 1);
                osProps.setProperty(isWin ? var.toUpperCase() : var, val);
            }
            proc.destroy();
        } catch (Exception ex) {
            logger.log(LoggerConstants.WARNING, ex);
        }
        instance = new EnvReader();
    }
}
