/*
 * Carries a Linux Mozilla browser's proxy setup over to a PAC file. init first checks that the
 * JVM's default ProxySelector reports a proxy for the code base. It then reads the browser
 * settings as Properties text through the page's getPorxySettings() script and keeps the mode in
 * origPorxyType and the PAC URL in origPorxyUrl. It saves the settings to PROXY_CONF_FILE, and to
 * the global file when that exists, then calls the page's porxyReady(). setMozPorxySettings,
 * called later, points the browser at PAC_URL, and does so only if init left a nonzero mode or the
 * applet is in rip mode.
 */
package com.renrivio.ngj;

import com.renrivio.ngj.common.NGJConstants;
import com.renrivio.ngj.common.util.ProxyDetector;
import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.SysInfo;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.List;
import java.util.Properties;

import netscape.javascript.JSObject;

/**
 * An applet that detect porxy setting and then propigate it to the mozile 
 * settings.   
 * 
 */ 
@SuppressWarnings("unused")
public class NGFirefoxCommunicator extends Applet {

    private final static String className = NGFirefoxCommunicator.class.getName();
    private final static Logger logger = Logger.getInstance();
    
    /**
     * File URL of the PAC file. It is both the default for origPorxyUrl and the value
     * setMozPorxySettings pushes to the browser.
     */
    private final static String PAC_URL = "file://" + ProxyDetector.PROXY_PAC_FILE;
    /**
     * Read once at class load. init acts only when this value contains "mozilla", ignoring case.
     */
    private final static String httpAgent = System.getProperty("http.agent");
    
    /**
     * Browser proxy mode found by init, where 0 means there is nothing to restore. It is static,
     * so every instance in the JVM shares it.
     */
    public static int origPorxyType = 0;
    /**
     * Changed only when the browser's mode is auto; otherwise it keeps PAC_URL.
     */
    public static String origPorxyUrl = PAC_URL;
    /**
     * Set by setMozPorxySettings once the browser settings were replaced: true when isRip or
     * NGJConstants.PROXY_RESET is true.
     */
    public static boolean proxyReset = false;
    
    /**
     * When true, init skips all proxy handling and setMozPorxySettings runs regardless of
     * origPorxyType.
     */
    public boolean isRip = false;
    
    /**
     * called by the Bowser when the Applet is loaded 
     */
    public void init() {
        logger.setMaxLogLevel(NGJConstants.ENABLE_DEBUG);
        
        // A missing NGJ_RIP parameter, or any value other than "true" in any case, gives false.
        isRip = "true".equalsIgnoreCase(getParameter("NGJ_RIP"));
        
        // + Manage proxy config
        logger.log(LoggerConstants.DEBUG, className, "init() httpAgent<" + httpAgent + "> isRip<" + isRip +">");
        // Proxy handling runs only on Linux under a Mozilla agent. Elsewhere init just logs an
        // error and calls no page script.
        if ( (SysInfo.isLinux()) && (httpAgent != null) && 
              (httpAgent.toLowerCase().indexOf("mozilla")!=-1) ) {
            try {
                if (isRip) {
                    // In rip mode the page continues through ngReady() without proxy settings
                    // being read or saved.
                    getAppletContext().showDocument(new URL("javascript:ngReady();")); 
                    return;
                }
                
                // With no proxy on the JVM side there is nothing to carry over. origPorxyType
                // stays 0 and the page continues through ngReady().
                if (!detectProxy()) {
		    logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be WRONG PROXY!!!");
                    getAppletContext().showDocument(new URL("javascript:ngReady();"));
                    return;
		}
		
                String porxySettings = getMozPorxySettings();
                ByteArrayInputStream bis = new ByteArrayInputStream(porxySettings.getBytes());
                final Properties porxyProps = new Properties();
                // The script result is parsed as key=value lines. The empty string returned after
                // a script failure gives empty properties.
                porxyProps.load(bis);
                bis.close();
                Logger.getInstance().log(LoggerConstants.DEBUG, className, "init() created Porxy props");
                         
                // PARSE_FAILED, MODE_DIRECT and 0 all mean there is no proxy setup worth saving.
                origPorxyType =  ProxyDetector.getPropertyInt(porxyProps,"ProxyConfigurationSelected");
                
                Logger.getInstance().log(LoggerConstants.DEBUG, className, "init() mode<" + origPorxyType + ">");
                
                if ((origPorxyType == ProxyDetector.PARSE_FAILED) || 
                    (origPorxyType == ProxyDetector.MODE_DIRECT) || 
                    (origPorxyType == 0) ) {
                    logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be origPorxyType<" + origPorxyType + ">");
                    // With the mode at 0, later setMozPorxySettings calls do nothing unless isRip.
                    // Returning here also skips porxyReady(), so the page gets no signal.
                    origPorxyType = 0;
                    return;
                }
                
	        final String porxyUrl = porxyProps.getProperty("ProxyAutoConfigURLString");
                Logger.getInstance().log(LoggerConstants.DEBUG, className, "init() porxyUrl<" + porxyUrl + ">");
                
                // In auto mode the PAC URL is the setting to restore, so a missing one ends init.
                if (origPorxyType == ProxyDetector.MODE_AUTO) {
                    if (porxyUrl == null) {
                        logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be porxyUrl null");
                        origPorxyType = 0;
                        return;
                    } else {
                        origPorxyUrl = porxyUrl;
                        
                        // If the browser already uses the PAC file, saving now would record the
                        // PAC file as the original. Reloading PROXY_CONF_FILE keeps the settings
                        // an earlier init wrote, and the checks below repeat on them.
                        if (origPorxyUrl.indexOf(ProxyDetector.PROXY_PAC_FILE)!=-1) {
                            logger.log(LoggerConstants.WARNING, className, "init() Browser already configured");
                            porxyProps.clear();
                            final FileInputStream isR = 
                                    new FileInputStream(ProxyDetector.PROXY_CONF_FILE);
                            porxyProps.load(isR);
                            isR.close();
                            
                            origPorxyType =  ProxyDetector.getPropertyInt(porxyProps,"ProxyConfigurationSelected");
                            if ( (origPorxyType == ProxyDetector.PARSE_FAILED) ||  
                                  (origPorxyType == 0) ||
                                  (origPorxyType == ProxyDetector.MODE_DIRECT)) { 
                                logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be recovered origPorxyType<" + origPorxyType + ">");
                                origPorxyType = 0;
                                return;
                            }
                            
                            // For a recovered non-auto mode, origPorxyUrl keeps the URL read from
                            // the browser.
                            if (origPorxyType == ProxyDetector.MODE_AUTO) {
                                final String tmpUrl = porxyProps.getProperty("ProxyAutoConfigURLString");
                                if (tmpUrl == null) {
                                    logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be recovered null porxyUrl ");
                                    origPorxyType = 0;
                                    return;
                                }
                                
                                origPorxyUrl = tmpUrl;
                            }
                        }
                    }
                } else if (porxyUrl != null) {
                    // For non-auto modes, a PAC URL pointing at the PAC file is blanked so the
                    // saved copy never refers to it.
                    if (porxyUrl.indexOf(ProxyDetector.PROXY_PAC_FILE)!=-1) {
                        logger.log(LoggerConstants.DEBUG, className, "init() got CT porxyUrl<" + porxyUrl + ">");
                        porxyProps.setProperty("ProxyAutoConfigURLString", "");
                    }
                }
                 
                logger.log(LoggerConstants.DEBUG,className,"init() using origPorxyType<" + origPorxyType + "> origPorxyUrl<" + origPorxyUrl + ">");

                // porxyProps holds either the browser's settings or, after recovery, the reloaded
                // file's contents, so those are what get written back.
                final FileOutputStream fos = new FileOutputStream(ProxyDetector.PROXY_CONF_FILE);
                
                porxyProps.store(fos,"Renrivio Connect Proxy Configuration");
                fos.close();
                
                FileOutputStream fos2 = null;
                final File globalPCfg = new File(ProxyDetector.PROXY_GLOBAL_CONF_FILE);
                // The global copy is written only if the file already exists and is writable. A
                // failure there is logged and does not stop porxyReady().
                if ( (globalPCfg.exists()) && (globalPCfg.canWrite())) {
                    try {
                        fos2 = new FileOutputStream(globalPCfg);
                        porxyProps.store(fos2,"Renrivio Connect Proxy Configuration");
                    } catch (IOException ex) {
                        logger.log(LoggerConstants.WARNING, ex);
                    } finally {
                        if (fos2!=null) {
                            try {
                                fos2.close();
                            } catch (IOException ex) {                                
                            }
                        }
                    }
                }
                
                Logger.getInstance().log(LoggerConstants.DEBUG,className,"init() created proxyCfg<" + ProxyDetector.PROXY_CONF_FILE + ">");
                // Reached only when every step above finished without throwing.
                getAppletContext().showDocument(new URL("javascript:porxyReady();")); 
            } catch (Throwable t) {
                logger.log(LoggerConstants.FATAL, t);
            }
        } else {
            logger.log(LoggerConstants.ERROR, className, "init() The Thing that should not be!!!");
        }
        // - Manage proxy config
    }

    /**
     * verifies the we are using the porxy 
     * @return true if set 
     */
    private boolean detectProxy() {
        try {            
            // Asks the JVM's default ProxySelector about the applet's code base.
            final URI connectURI = new URI(getCodeBase().toString());
            Proxy pInfo = Proxy.NO_PROXY;
            
            try {
                final List<Proxy> sel = ProxySelector.getDefault().select(connectURI);
                // Only the first proxy listed counts. An empty list leaves NO_PROXY.
                if (sel.size()>0) {
                    pInfo = sel.get(0);
                }
                
            } catch (IllegalArgumentException ex) {
                logger.log(LoggerConstants.DEBUG, ex);
            }

            // A DIRECT proxy has no address, so it counts as no proxy as well.
            if ((pInfo == Proxy.NO_PROXY) || (pInfo.address() == null)) {
                logger.log(LoggerConstants.DEBUG, className, "detectProxy() DIRECT CONNECTION!!!");
                return false;
            } // end if 

	    logger.log(LoggerConstants.DEBUG, className, "detectProxy() USING proxy<" + pInfo + ">");
	    
            // Host and port are only logged. Any exception here, a failed cast included, reaches
            // the catch and returns false.
            final InetSocketAddress proxyAddr = (InetSocketAddress) pInfo.address();
            final String proxyHost = proxyAddr.getHostName();
            final int proxyPort = proxyAddr.getPort();
            logger.log(LoggerConstants.DEBUG, className, "detectProxy() Got proxyHost<" + proxyHost + "> proxyPort<" + proxyPort + ">");
            return true;        
        } catch (Throwable t) {
            Logger.getInstance().log(LoggerConstants.DEBUG, t);
        }
        
        return false;        
    }
    
    /**
     *  called by Browser when the Applet is displayed 
     */ 
    public void start() {
        logger.log(LoggerConstants.DEBUG, className, "start() Invoked");
    }
    
    /**
     * A porxy method that captures the Firefox porxy settings  
     */
    private String getMozPorxySettings() {
        logger.log(LoggerConstants.DEBUG, className, "getMozPorxySettings() Invoked");
        try {
            final JSObject window = JSObject.getWindow(this);
            logger.log(LoggerConstants.DEBUG, className, "getMozPorxySettings() Object run window<" + window + ">");
            // getPorxySettings() must be defined by the hosting page. A null result becomes an
            // empty string.
            final Object rVal = window.eval("getPorxySettings();");         
            
	    logger.log(LoggerConstants.DEBUG, className, "getPorxySettings() rVal<" + rVal + ">");

	    return (rVal!=null) ? rVal.toString() : "";

        } catch (Throwable t) {
            logger.log(LoggerConstants.FATAL,t);
            return "";

        } // end try/catch
    }

    /**
     * A porxy method that sets the Firefox porxy settings  
     */  
    public void setMozPorxySettings() {
        logger.log(LoggerConstants.DEBUG,className,"setMozPorxySettings() pacPath<" + PAC_URL + "> isRip<" + isRip + "> origPorxyType<" + origPorxyType + ">");
         
        // Nothing is pushed when init found nothing to restore, except in rip mode.
        if ( !isRip && (origPorxyType == 0)) return;
        
        try {            
            final JSObject window = JSObject.getWindow(this);
            window.eval("setPorxySettings(\"" + PAC_URL + "\");"); 
            
            logger.log(LoggerConstants.DEBUG,className,"setMozPorxySettings() Done!!!"); 
            // Set only after eval returns without throwing.
            proxyReset = (isRip || NGJConstants.PROXY_RESET);
        } catch (Throwable t) {
            logger.log(LoggerConstants.FATAL,t);
        }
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
    }
}
