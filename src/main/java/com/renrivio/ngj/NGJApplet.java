/*
 * Applet that hands page parameters to a platform-specific NGJComponent and exposes that component
 * to page script. init picks the component from os.name and stores the credential, configuration
 * string and code base in SessionData. It then initialises the component and calls the page's
 * agentNG_activate with whether a proxy is in use. A static inited flag, set when the component's
 * init returns 0 and cleared by destroy, makes a later init in the same JVM return early. The
 * capitalised methods forward to the component, and RefreshStatistics copies its values into
 * public fields for script to read.
 */
package com.renrivio.ngj;

import com.renrivio.AVConstants;
import com.renrivio.locale.Resources;
import com.renrivio.ngj.common.NGJConstants;
import com.renrivio.ngj.unix.LinuxNGJImpl;
import com.renrivio.ngj.unix.MacNGJImpl;
import com.renrivio.ngj.win32.Win32NGJImpl;
import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.SessionData;
import com.renrivio.util.SysInfo;

import java.applet.Applet;
import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedAction;

import netscape.javascript.JSObject;

public class NGJApplet extends Applet {

    private final static String className = NGJApplet.class.getName();
    private final static Logger logger = Logger.getInstance();
    /**
     * Static, so it spans applet instances in one JVM. It is true only after a component init
     * returned 0.
     */
    private static boolean inited = false;
   
    /**
     * Chosen in init by getNGJComponent. The forwarding methods below rely on init having run on
     * this instance.
     */
    private NGJComponent ngjComp = null;
    
    /**
     * Set in init once the inited check passes, even if the component's init then fails.
     */
    private static NGJApplet sInstance = null;
    
    private static final long serialVersionUID = 1L;

    /**
     * Filled by getNGClientProperties so that page script can read the values after
     * RefreshStatistics.
     */
    public String ClientVersion = "";
    public int ConnectionStatus = 0;
    public String IpAddress = "";
    public String SubnetMask = "";
    public int RedirectionMode = 0;
    public String ConnectionName = "";
    public int SessionLength = 0;
    public int BytesTransferred = 0;
    public String ConnectionErrorString = "";    
    /**
     * Read once at class load. PorxyActivate proceeds only when this value contains "mozilla".
     */
    public static String httpAgent = System.getProperty("http.agent");
    
    public static NGJApplet getInstance() {
        return sInstance;
    }
    
    /**
     * called by the Bowser when the Applet is loaded 
     */
    public void init() {
        logger.setMaxLogLevel(NGJConstants.ENABLE_DEBUG);
        
        logger.log(LoggerConstants.DEBUG, className, "init() Entered");
        
        // A second applet or a reload in the same JVM returns here, leaving the already
        // initialised component untouched.
        if (NGJApplet.inited) {
            logger.log(LoggerConstants.INFORMATION, className, "init() Already Insallted!!!");
            return;
        }
        
        NGJApplet.sInstance = this;
                
        // Makes "ngj" the fallback bundle for Resources.getString.
        Resources.getInstance().setComponentBundle("ngj");
        
        String authCredential = getParameter(AVConstants.PARAM_AUTH_CRED);
        if (authCredential==null) {
            authCredential = "";
        }
        // For example, credential abc is stored as "EXTRAWEB_ID=abc", and a missing parameter
        // stores "EXTRAWEB_ID=".
        SessionData.setSessionData(AVConstants.KEY_EW_COOKIE, "EXTRAWEB_ID=" + authCredential);
        
        String configurationString = getParameter(AVConstants.PARAM_CONF_STR);
        if (configurationString==null) {
            configurationString = "";            
        }
        SessionData.setSessionData(AVConstants.KEY_CONF_STR, configurationString);
        SessionData.setSessionData(AVConstants.KEY_CODE_BASE, getCodeBase().toString());
        
        final int rc;
        ngjComp = getNGJComponent();
	logger.log(LoggerConstants.DEBUG, className, "init() NGJCOMP " );
                
        String endpointAddr = getParameter("EndpointAddress");
        String realm = getParameter("Realm");
        boolean ctSetup = "true".equalsIgnoreCase(getParameter("CTSetup"));
        
        // the credential is a session cookie, so only its presence is logged
        logger.log(LoggerConstants.DEBUG, className, "init() Auth Cred: " + (authCredential.length() > 0 ? "<set>" : "<empty>") + 
                   ", End pt addr: " + endpointAddr + ", Realm: " + realm);
                
        // The Realm parameter is passed as the component's third init argument. Any result other
        // than 0 leaves inited false, so the next init tries again.
        rc = ngjComp.init(endpointAddr, authCredential, realm);
	
	// This call can only switch CT setup on. A missing or non-"true" CTSetup parameter leaves the
	// component's own setting unchanged.
	if (ctSetup) {
	    ngjComp.setCTSetup(ctSetup);
	}	

        logger.log(LoggerConstants.INFORMATION, className, "init() ngjComp.init rc<" + rc + ">");
        
        if (rc == 0) {
            NGJApplet.inited = true;
        }
        
        // The applet context's toString tells the browsers apart. Unless it contains "explorer", a
        // javascript: URL is shown. Otherwise the script is evaluated through JSObject on a new
        // thread, so init returns without waiting. With a proxy in use, either path runs
        // agentNG_activate(true).
        if (getAppletContext().toString().toLowerCase().indexOf("explorer")==-1) {
            try {            
                getAppletContext().showDocument(new URL("javascript:agentNG_activate(" + ngjComp.usingProxy() + ");"));
            } catch (Throwable t) {
                logger.log(LoggerConstants.FATAL, t);
            }
        } else {
            new Thread() {
                public void run() {
                    try {
                        final JSObject window = JSObject.getWindow(NGJApplet.this);
                        window.eval("agentNG_activate(" + ngjComp.usingProxy() + ")");
                    } catch (Throwable t) {
                        logger.log(LoggerConstants.FATAL, t);
                    }
                }
            }.start();            
        } 
    }
        
    public NGJComponent getNGJComponent() {
        // The match is a case-insensitive substring test, tried in the order windows, linux, mac.
        // For example, "Mac OS X" becomes "mac os x" and picks MacNGJImpl. A missing or unmatched
        // name gives null.
        String osNameStr = System.getProperty("os.name");
        if (osNameStr == null) {
            return null;
        }
        
        final String osName = osNameStr.toLowerCase();
        logger.log(LoggerConstants.INFORMATION,className,
                "getNGJComponent: OS name is <" + osName + ">");
        
        if (osName.indexOf("windows")!=-1) {
            logger.log(LoggerConstants.INFORMATION,className,
                     "getNGJComponent: Using Windows OD component");
            return Win32NGJImpl.getInstance();
        } else if (osName.indexOf("linux")!=-1) {
            logger.log(LoggerConstants.INFORMATION,className,
                        "getNGJComponent: Using Linux OD component");
            return LinuxNGJImpl.getInstance();
        } else if (osName.indexOf("mac")!=-1) {
            logger.log(LoggerConstants.INFORMATION,className,
                        "getNGJComponent: Using Mac OS OD component");
            return MacNGJImpl.getInstance();
        } 
        
        return null;
    }    
    
    /**
     *  called by Browser when the Applet is displayed 
     */ 
    public void start() {
        logger.log(LoggerConstants.DEBUG, className, "start() Invoked");
    }
    
    /**
     *  called by Browser when the Applet is hidden 
     */
    public void stop() {
        logger.log(LoggerConstants.DEBUG, className, "stop() Invoked");
    }

    /**
     * called by the Browser when the Applet is teared down 
     */ 
    public void destroy() {
        logger.log(LoggerConstants.DEBUG, className, "destroy() Invoked");
        // Calls the component's destroy whether or not its init succeeded, then clears inited so
        // the next init sets things up again.
        final int rc = ngjComp.destroy();
        logger.log(LoggerConstants.INFORMATION, className, "destroy() ngjComp.destroy rc<" + rc + ">");
        NGJApplet.inited = false;
    }

    public int Activate() {
        logger.log(LoggerConstants.DEBUG, className, "Activate()");
        return ngjComp.activate();
    }
    
    public int Deactivate() {
        logger.log(LoggerConstants.DEBUG, className, "DeActivate()");
        return ngjComp.deActivate();
    }

    public int RefreshStatistics() {
        logger.log(LoggerConstants.DEBUG, className, "RefreshStatistics()");
        // Statistics are refreshed first so the copied fields hold the new values.
        int rc = ngjComp.refreshStatistics();
        getNGClientProperties();
        return rc;
    }

    public int PorxyActivate() {
        logger.log(LoggerConstants.DEBUG, className, "PorxyActivate() httpAgent<" + httpAgent + ">");
                
        // The check and the component call run inside doPrivileged, so they use the applet's own
        // permissions rather than those of the calling script. -1 means the system is not Linux
        // under a Mozilla agent.
        return ((Integer) AccessController.doPrivileged(
            new PrivilegedAction() {
                public Object run() {
                    if ( (!SysInfo.isLinux()) || (httpAgent == null) ||
                            (httpAgent.toLowerCase().indexOf("mozilla")==-1)) {
                        logger.log(LoggerConstants.ERROR, className, "PorxyActivate() The Thing that should not be!!!");
                        return new Integer(-1);
                    }
                    
                    return new Integer(ngjComp.porxyActivate());
                }
            }
        )).intValue();

    }

    public String getRip() {
        final String rip = ngjComp.getRip();
        logger.log(LoggerConstants.DEBUG, className, "getRip() rip<" + rip + ">");
        return rip;
    }
    
    public void getNGClientProperties() {    
        logger.log(LoggerConstants.DEBUG, className, "getNGClientPropetries()");
        
        ClientVersion = GetClientVersion();
        ConnectionStatus = GetConnectionStatus(); 
        IpAddress = GetIpAddress();
        SubnetMask = GetSubnetMask();
        // The long getters are narrowed to int, and values above Integer.MAX_VALUE wrap: for
        // example, 2147483648 bytes becomes -2147483648.
        RedirectionMode = (int) GetRedirectionMode();
        ConnectionName = GetConnectionName();
        SessionLength = (int) GetSessionLength();
        BytesTransferred = (int)GetDataTransferred();
        ConnectionErrorString = GetConnectionErrorString();
    }
    
    public String GetClientVersion() {
        logger.log(LoggerConstants.DEBUG, className, "getClientVersion()");
        return ngjComp.getClientVersion();
    }    
        
    public String GetIpAddress() {
        logger.log(LoggerConstants.DEBUG, className, "GetIpAddress()");
        return ngjComp.getIpAddress();
    }

    public String GetSubnetMask() {
        logger.log(LoggerConstants.DEBUG, className, "GetSubnetMask()");
        return ngjComp.getSubnetMask();
    }

    public String GetConnectionName() {
        logger.log(LoggerConstants.DEBUG, className, "GetConnectionName()");
        return ngjComp.getConnectionName();
    }

    public long GetRedirectionMode() {        
        logger.log(LoggerConstants.DEBUG, className, "GetRedirectionMode()");
        return ngjComp.getRedirectionMode();
    }

    public long GetSessionLength() {
        logger.log(LoggerConstants.DEBUG, className,"GetSessionLength()");
        return ngjComp.getSessionLength();
    }

    public long GetDataTransferred() {
        logger.log(LoggerConstants.DEBUG, className, "GetDataTransferred()");
        return ngjComp.getDataTransferred();
    }

    public int GetConnectionStatus() {
        logger.log(LoggerConstants.DEBUG, className, "GetConnectionStatus()");
        return ngjComp.getConnectionStatus();
    }
    
    public String GetConnectionErrorString() {
        logger.log(LoggerConstants.DEBUG, className, "GetConnectionErrorString()");
        return ngjComp.getConnectionErrorString();
    }
}
