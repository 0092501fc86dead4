/*
 * Shared constants. PARAM_ names are applet parameter names read with getParameter, and KEY_ names
 * are keys into SessionData. AV_NAME and the two separators are plain values.
 */
package com.renrivio;

public interface AVConstants {

    public static final String PARAM_DEBUG = "DEBUG";
    public static final String PARAM_AUTH_CRED = "AuthCredential";
    public static final String PARAM_CONF_STR = "ConfigurationString";

    public static final String AV_NAME = "sonicwall";

    public static final String KEY_DEBUG = "DEBUG";
    public static final String KEY_CODE_BASE = "CODE_BASE";
    public static final String KEY_DOC_BASE = "DOC_BASE";
    public static final String KEY_EW_COOKIE = "EW_COOKIE";
    public static final String KEY_AUTH_CRED = "AUTH_CRED";
    public static final String KEY_CONF_STR = "CONF_STR";
    public static final String KEY_WRP_COOKIE = "WRP_COOKIE";
    public static final String KEY_AV_CERT = "AV_CERT";
    public static final String KEY_PORTMAP = "PORTMAP";
    public static final String KEY_AV_VPN_HOST = "AV_VPN_HOST";
    public static final String KEY_AV_VPN_PORT = "AV_VPN_PORT";
    /**
     * Unlike the other keys, its string value keeps the KEY_ prefix, so lookups must go through
     * this constant.
     */
    public static final String KEY_PROXY_SETTINGS = "KEY_PROXY_SETTINGS";

    /**
     * One separator is a String and the other a char, so each suits different String methods.
     */
    public static final String JS_SEP_CHAR = "^";
    public static final char JS_LINE_SEP_CHAR = ']';


}
