/*
 * Looks up localized strings through one shared instance. The static initializer loads the "avres"
 * bundle for the default locale. setComponentBundle adds a second bundle that getString tries when
 * the first lacks a key. When neither bundle holds the key, getString returns the key itself.
 */
package com.renrivio.locale;

import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class Resources {

    private static final Resources singleton = new Resources();
    
    private ResourceBundle rBundle = null;
    private ResourceBundle comprBundle = null;

    static {
        try {
            // A load failure is only logged and leaves rBundle null.
            singleton.rBundle = ResourceBundle.getBundle("avres", Locale.getDefault());
        } catch (Exception ex) {
            Logger.getInstance().log(LoggerConstants.ERROR, ex);
        }
    }

    private Resources() {
    }

    public static Resources getInstance() {
        return singleton;
    }

    public void setComponentBundle(String bundleName) {
        try {
            // Each call replaces the earlier component bundle. If getBundle throws, the previous
            // bundle stays in place.
            comprBundle = ResourceBundle.getBundle(bundleName, Locale.getDefault());
        } catch (Exception ex) {
            Logger.getInstance().log(LoggerConstants.ERROR, ex);
        }
    }
    
    public String getString(String key) {
        String str = null;
        try {
            str = rBundle.getString(key);
        } catch (MissingResourceException ex) {
        }
        
        // A key missing from the main bundle is not logged, since the component bundle is tried
        // next, once one is set. Only a miss there is logged, at level 2.
        if (str==null && comprBundle!=null) {
            try {
                str = comprBundle.getString(key);
            } catch (MissingResourceException ex) {
                Logger.getInstance().log(LoggerConstants.WARNING, ex);
            }
        }
        
        if (str==null) {
            // Fallback to the key: for example, getString("x") yields "x" when no bundle has "x".
            str = key;
        }
        
        return str;
    }
}
