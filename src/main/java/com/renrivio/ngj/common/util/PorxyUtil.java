/*
 * Builds per-user and system-wide directory and file paths for configuration, logs and proxy
 * files, choosing the macOS or the other layout from the os.name property. The directory getters
 * create the directory before returning its path. The path getters join a directory with a
 * dot-prefixed file name, which makes the file hidden on Unix-like systems.
 */
package com.renrivio.ngj.common.util;

import java.io.File;

public class PorxyUtil
{


    /**
     * Case-insensitive substring match on "mac os x"; a missing property counts as not macOS.
     */
    public static boolean isOSX() {
    	String osName = System.getProperty("os.name");
    	if (osName != null)
    		return osName.toLowerCase().indexOf("mac os x") != -1;
    	else
    		return false;
    }


	/**
	 * A path relative to the user's home; getNGUserDirectory and getNGCfgDirectory both resolve
	 * it, so they return the same directory.
	 */
	public static String getNGUserPath()
    {
    	return isOSX() ? "Library/Application Support/Renrivio" : ".renrivio";
    }

	public static String getNGLogPath()
    {
    	return isOSX() ? "Library/Logs/Renrivio Connect" : ".renrivio/logs";
    }


    public static String getNGUserDirectory(){

        File file = new File(System.getProperty("user.home"),getNGUserPath());
        // The result of mkdirs is ignored, so the path is returned even if creation fails; an
        // existing directory is left as is.
        file.mkdirs();

        return file.toString();
    }

    public static String getNGLogDirectory(){

        File file = new File(System.getProperty("user.home"),getNGLogPath());
        file.mkdirs();

        return file.toString();
    }

    public static String getNGGlobalCfgDirectory(){

    	// An absolute path outside the home directory, shared by all users.
    	File file = new File(isOSX() ? "/Library/Application Support/Renrivio" : "/usr/local/Renrivio");
        file.mkdirs();

        return file.toString();
    }


    public static String getNGCfgDirectory(){

        File file = new File(System.getProperty("user.home"),getNGUserPath());
        file.mkdirs();

        return file.toString();
    }

    public static String getProxyGlobalCfgPath(){
        // For example, on macOS this yields "/Library/Application
        // Support/Renrivio/.AvConnect.pcfg".
        return getNGGlobalCfgDirectory() + java.io.File.separator + "." +
            "AvConnect.pcfg";
    }

    public static String getProxyCfgPath(){
        return getNGCfgDirectory() + java.io.File.separator + "." +
            "AvConnect.pcfg";
    }

    public static String getAvProxyPacPath(){
        return getNGCfgDirectory() + java.io.File.separator + "." + "AvConnect.pac";
    }

    public static String getUserProxyPacPath(){
        return getNGCfgDirectory() + java.io.File.separator + "." + "User.pac";
    }

}
