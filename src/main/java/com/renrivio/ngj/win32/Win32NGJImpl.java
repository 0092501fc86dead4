/*
 * Wraps a native connection layer for Windows behind a single shared instance. init runs the
 * base-class init, installs the native library through Win32Util and then calls the native Init,
 * and the inited flag records whether both steps succeeded. Each other public instance method
 * checks inited before calling its native counterpart. On a false flag it returns
 * NGJ_INST_ERROR_FAILURE for numeric results or the string INIT_FAILED for text results, and on a
 * thrown Exception it logs first and then returns the same value. So init must succeed before any
 * other call gives real data.
 */
package com.renrivio.ngj.win32;

import com.renrivio.ngj.common.BaseNGJComponent;
import com.renrivio.ngj.common.util.win32.Win32Util;
import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.SessionData;

public class Win32NGJImpl extends BaseNGJComponent {

    private static final String className = Win32NGJImpl.class.getName();
    /**
     * Shared instance, created on the first getInstance call and returned unchanged afterwards.
     */
    private static Win32NGJImpl implObj = null;
    private static final Logger logger = Logger
            .getInstance();

    /**
     * True only while the library install has succeeded and the native Init has returned 0; it is
     * cleared when Init returns nonzero or throws.
     */
    private boolean inited = false;

    private String serverAddr = "";
    private String authCredentials = "";

    private String timeOut = "";
    private String userName = "";
    private String passwd = "";

    /**
     * Private so that instances come only from getInstance.
     */
    private Win32NGJImpl() {

    }

    static public Win32NGJImpl getInstance() {
        if (implObj == null) {
            implObj = new Win32NGJImpl();
        }
        return implObj;
    }

    /**
     * Returns the native Init result as is, so a nonzero code reaches the caller.
     * NGJ_INST_ERROR_FAILURE comes back when Init throws, or when the library install fails, in
     * which case the native Init is never called.
     */
    public int init(String pServerAddr, String pCredentials, String pRealm) {
        super.init(pServerAddr, pCredentials, pRealm);
        inited = Win32Util.installNGJavaDll();
        if (inited) {
            int rVal = NGJ_INST_ERROR_FAILURE;
            serverAddr = pServerAddr;
            authCredentials = pCredentials;
            try {
                // A session value under CONF_STR selects the three-argument Init. A null, empty or
                // whitespace-only value, such as "  ", which trims to "", selects the two-argument
                // form.
                String initStr = (String) SessionData.getSessionData("CONF_STR");
                if(initStr == null || initStr.trim().equals("")) {
                	rVal = Init(pServerAddr, pCredentials);
                }
                else {
                	rVal = Init(pServerAddr, pCredentials, initStr);
                }
                
                // The raw native result is logged at INFORMATION level before it decides the flag.
                logger.log(LoggerConstants.INFORMATION, className, "init() rVal<" + rVal + ">");
                
                // Only a zero result keeps the native layer usable for later calls.
                if (rVal == 0)
                    inited = true;
                else
                    inited = false;
                return rVal;

            } catch (Exception e) {
                // Clears the flag before logging at FATAL level; control then falls through to
                // return NGJ_INST_ERROR_FAILURE.
                inited = false;
                Logger.getInstance().log(
                        LoggerConstants.FATAL,
                        e);
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    public int activate() {
        int rVal = NGJ_INST_ERROR_FAILURE;

        // Activation needs a successful init with setup false; otherwise the failure code is
        // returned without a native call.
        if (inited && !setup) {
            try {
                rVal = Activate();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        } else {
            return rVal;
        }

        return rVal;
    }

    /**
     * Unlike activate, only inited is checked here, so deactivation runs whatever value setup
     * holds.
     */
    public int deActivate() {
        int rVal = NGJ_INST_ERROR_FAILURE;
        if (inited) {
            try {
                rVal = Deactivate();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return rVal;
    }

    /**
     * Text getters return the string INIT_FAILED rather than a numeric code, both when init has
     * not succeeded and when the native call throws, so callers must compare against that string.
     */
    public String getClientVersion() {

        if (inited) {
            try {
                return get_ClientVersion();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return "INIT_FAILED";

            }
        } else {
            return "INIT_FAILED";
        }
    }

    public String getIpAddress() {
        if (inited) {
            try {
                return get_IpAddress();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return "INIT_FAILED";
            }

        } else {
            return "INIT_FAILED";
        }
    }

    public String getSubnetMask() {

        if (inited) {
            try {
                return get_SubnetMask();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);

                return "INIT_FAILED";

            }

        } else {
            return "INIT_FAILED";
        }
    }

    /**
     * Numeric getters return the failure constant, widened to long here, so a caller cannot tell
     * it apart from a native value that happens to equal it.
     */
    public long getRedirectionMode() {

        if (inited) {
            try {
                return get_RedirectionMode();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    public String getConnectionName() {

        if (inited) {
            try {
                return get_ConnectionName();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return "INIT_FAILED";
            }
        } else {
            return "INIT_FAILED";
        }
    }

    public long getSessionLength() {

        if (inited) {
            try {
                return get_SessionLength();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    public long getDataTransferred() {

        if (inited) {
            try {
                return get_DataTransferred();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    public int getConnectionStatus() {

        if (inited) {
            try {
                return get_ConnectionStatus();

            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    public String getConnectionErrorString() {

        if (inited) {
            try {
                return get_ConnectionErrorString();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return "INIT_FAILED";
            }
        } else {
            return "INIT_FAILED";
        }
    }

    /**
     * Returns the native code unchanged; the failure constant appears only without init or on an
     * exception.
     */
    public int refreshStatistics() {

        if (inited) {
            try {
                return RefreshStatistics();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.ERROR,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    /**
     * Destroy does not reset inited, so after it returns the other methods still call into the
     * native layer.
     */
    public int destroy() {

        if (inited) {
            try {
                return Destroy();
            } catch (Exception e) {
                Logger.getInstance().log(
                        LoggerConstants.WARNING,
                        e);
                return NGJ_INST_ERROR_FAILURE;
            }
        }
        return NGJ_INST_ERROR_FAILURE;
    }

    /**
     * There are two Init overloads; init passes the CONF_STR value as the third argument, named
     * connName here.
     */
    private native int Init(String serverAddr, String authCred)
            throws Exception;

    private native int Init(String serverAddr, String authCred, String connName)
            throws Exception;

    /**
     * Each native method may throw Exception, which every Java wrapper above catches and logs.
     */
    private native int Activate() throws Exception;

    private native int Deactivate() throws Exception;

    private native int Destroy() throws Exception;

    private native int RefreshStatistics() throws Exception;

    private native String get_ClientVersion() throws Exception;

    private native String get_IpAddress() throws Exception;

    private native String get_SubnetMask() throws Exception;

    private native long get_RedirectionMode() throws Exception;

    private native String get_ConnectionName() throws Exception;

    private native long get_SessionLength() throws Exception;

    private native long get_DataTransferred() throws Exception;

    private native int get_ConnectionStatus() throws Exception;

    private native String get_ConnectionErrorString() throws Exception;
}
