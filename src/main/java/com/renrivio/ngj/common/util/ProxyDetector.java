package com.renrivio.ngj.common.util;

import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

public class ProxyDetector {

	private static final Logger logger = Logger.getInstance();
    private static final String className = ProxyDetector.class.getName();
    
    /** The function name the PAC script supplies */
    private static final String PAC_FUNC = "FindProxyForURL";
    
    private static final String PAC_MIDDLE_FUNC = "PassThroughFunc";

    private static final String DIRECT_PAC = "function FindProxyForURL(url, host){\n"
        + "\t\treturn \"DIRECT\";\n"
        + "}\n";
    
    public final static String PROXY_GLOBAL_CONF_FILE = PorxyUtil.getProxyGlobalCfgPath();
    
    public final static String AV_PAC_FILE_NAME = ".AvConnect.pac";
    public final static String AV_PXY_FILE_NAME = ".AvConnect.pcfg";
    public final static String AV_USR_PAC_FILE_NAME = ".User.pac";
    
    public final static String PROXY_CONF_FILE = PorxyUtil.getProxyCfgPath();
    public final static String PROXY_PAC_FILE = PorxyUtil.getAvProxyPacPath();

    public final static String USER_PAC_FILE = PorxyUtil.getUserProxyPacPath(); 

    public final static String PROXY_CONF_HDR = "Renrivio Connect Proxy Configuration";

    public final static String KEY_HTTP_PORXY = "HTTPProxy";
    public final static String KEY_HTTP_PORT = "HTTPPort";

    public final static String KEY_HTTPS_PORXY = "HTTPSProxy";
    public final static String KEY_HTTPS_PORT = "HTTPSPort";

    public final static String KEY_FTP_PORXY = "FTPProxy";
    public final static String KEY_FTP_PORT = "FTPPort";

    public final static String KEY_SOCKS_PORXY = "SOCKSProxy";
    public final static String KEY_SOCKS_PORT = "SOCKSPort";
    
    public final static String KEY_GOPHER_PORXY = "GopherProxy";
    public final static String KEY_GOPHER_PORT = "GopherPort";
    
    public final static String KEY_RTSP_PORXY = "RTSPProxy";
    public final static String KEY_RTSP_PORT = "RTSPPort";

    public final static String KEY_NO_PROXY = "ExceptionsList";

    public final static String KEY_AUTO_PROXY = "ProxyAutoConfigURLString";

    public final static String KEY_PROXY_MODE = "ProxyConfigurationSelected";
    
    public final static String KEY_SAME_PROXY = "UseSameProxy";
    
    public final static String KEY_PROXY_ESH = "ExcludeSimpleHostnames";
   
    public final static String KEY_PROXY_PACE="ProxyAutoConfigEnable";
    
    public final static String KEY_PROXY_PADE="ProxyAutoDiscoveryEnable";
    
    public final static String KEY_PROXY_HTTPSE="HTTPSEnable";

    public final static String PAC_DIRECT = "DIRECT";
    
    public final static String KEY_OSX_PROXY_MODE = "AppleProxyConfigurationSelected";
    
    public final static String KEY_AV_DETECTED_PORXY = "AV_DETECTED_PORXY";
    
    public final static String WPAD_URL = "http://wpad/wpad.dat"; //used for auto discovery
    public final static int    MODE_MANUAL = 1;
    public final static int    MODE_AUTO = 2;
    public final static int    MODE_DIRECT = 3;
    public final static int    MODE_AUTO_DISCOVER = 4;
    
    public final static int     OSX_MODE_AUTO = 1;
    public final static int     OSX_MODE_MANUAL = 2;
    
    private static final File userPacFile = new File(USER_PAC_FILE);
    private static final File pacFile = new File(PROXY_PAC_FILE);
    private static final File pcfgFile = new File(PROXY_CONF_FILE);
      
    public static final int PARSE_FAILED = -1;
    
    public static int getPropertyInt(Properties p, String name)
    {
        int retVal = PARSE_FAILED;
        try {
            retVal = Integer.parseInt(p.getProperty(name));
        } catch (Exception e) {}
        return retVal;
    }
    
    private static String getProperty(Properties p, String name)
    {
        String retVal = p.getProperty(name);
        return retVal != null ? retVal : "";
    }
    
    private static String detectLinuxProxy(String host)
    {
    	logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() host<"+host+">");
        try {
            FileInputStream in = new FileInputStream(pcfgFile);
            Properties p = new Properties();
            p.load(in);
            in.close();
            
            int mode = getPropertyInt(p,KEY_PROXY_MODE);
            if(mode == PARSE_FAILED)//default to direct
            	mode = ProxyDetector.MODE_DIRECT;
            
            String pacRv = null;
           
            logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() mode<"+mode+">");
            
            if(mode == ProxyDetector.MODE_AUTO_DISCOVER)
            {
            	String pacUrl = WPAD_URL;
            	logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() MODE_AUTO_DISCOVER pacUrl<"+pacUrl+">");
            	pacRv = processPacFile(pacUrl,host);
                logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() pacRv<"+pacRv+">");
                return pacRv;
            }
            if(mode == ProxyDetector.MODE_AUTO)
            {
            	String pacUrl = getProperty(p,KEY_AUTO_PROXY);
            	logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() MODE_AUTO pacUrl<"+pacUrl+">");
            	pacRv = processPacFile(pacUrl,host);
                logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() pacRv<"+pacRv+">");
                return pacRv;
            }
            if(mode == ProxyDetector.MODE_MANUAL)
            {
            	String httpsProxy = p.getProperty(KEY_HTTPS_PORXY);
                String httpsPort  = p.getProperty(KEY_HTTPS_PORT);
                logger.log(LoggerConstants.DEBUG, className, "detectLinuxProxy() MODE_MANUAL httpsProxy<"+httpsProxy+"> httpsPort<"+httpsPort+">");
                generateStubPac(p);
                return (httpsProxy != null && httpsPort != null) ? 
                           httpsProxy + ":" + httpsPort : null;
            }
            //unforseen mode
            return null;
        } catch (Exception e) {
            logger.log(LoggerConstants.WARNING, e);
        } 
        return null;
    }
        
    /**
     * @param p Properties for the connection
     * @param protocol http, socks...
     * @return Return a string based on the proto. Returns an empty string if
     * no proxy in the config
     */
    public static String getProxyForProtocol(Properties p, String protocol)
    {
        if(protocol == null)
            return "";
        String key = protocol + "Proxy";
        String portKey = protocol + "Port";
        String proxy = p.getProperty(key);
        if(proxy != null && proxy.trim().length() != 0) {
            String portStr = p.getProperty(portKey);
            return getProxyDescriptor(protocol) + " " + (portStr != null ? (proxy + ":" + portStr) : proxy);
        } else {
            return "";
        }
    }
    
    private static String getProxyDescriptor(String protocol) {
        if("SOCKS".equals(protocol))
            return protocol;
        return "PROXY";
    }
        
    private static void generateStubPac(Properties p)
    {
    	logger.log(LoggerConstants.DEBUG, className, "generateStubPac() pacFile<"+pacFile+">");
        String template = getPacTemplate();
        if(template == null) {
            logger.log(LoggerConstants.WARNING,"generateStubPac()","Unable to generate stub .pac");
            return;
        }
        
        //never set as null - set as false by default
        String stripSimpleHostname = p.getProperty(KEY_PROXY_ESH);
        if(stripSimpleHostname == null || stripSimpleHostname.trim().length() == 0)
        	stripSimpleHostname = Boolean.toString(false);
       
        
        String pacText = MessageFormat.format(template,
            new Object[] { 
            p.getProperty(KEY_NO_PROXY, ""),
            getProxyForProtocol(p, "HTTP"),
            getProxyForProtocol(p, "HTTPS"),
            getProxyForProtocol(p, "FTP"),
            getProxyForProtocol(p, "RTSP"),
            getProxyForProtocol(p, "Gopher"),
            getProxyForProtocol(p, "SOCKS"),
            stripSimpleHostname,
        });
        FileOutputStream fos = null;
        FileOutputStream upfos = null;
        try {
            fos = new FileOutputStream(pacFile);
            fos.write(pacText.getBytes("UTF-8"));
            upfos = new FileOutputStream(userPacFile);
            upfos.write(pacText.getBytes("UTF-8"));
        } catch (IOException ioe) {
            logger.log(LoggerConstants.WARNING, ioe);
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch(Exception e){}
            }
            if(upfos != null) {
                try {
                    upfos.close();
                } catch(Exception e){}
            }
        }
    }

    private static String pacTemplate = null;
    private static synchronized String getPacTemplate()
    {
        if(pacTemplate != null)
            return pacTemplate;
        InputStream in = ProxyDetector.class.getResourceAsStream("/avstub.pac");
        try {
            pacTemplate = Util.slurpStream(in,"UTF-8");
        } catch( IOException ex ) {
            logger.log(LoggerConstants.WARNING, ex);
            return null; //no stub available
        }
        return pacTemplate;
    }
    
    private static String processPacFile(String pacUrl, String host) {
    	
    	logger.log(LoggerConstants.DEBUG, className, "processPacFile pacUrl<"+pacUrl+"> host<"+host+">");
    	
    	
    	String retVal = null;
    	
    	try {
    		
    		String pacHost = null;
    		
    		// Get the URL object for the pac script
    		BufferedInputStream input = null;
    		if (pacUrl.indexOf ("http:") != -1 ||pacUrl.indexOf ("https:") != -1 || pacUrl.indexOf ("file:") != -1)    {
    			URL scriptURL = new URL (pacUrl);
    			logger.log(LoggerConstants.DEBUG, className, "processPacFile scriptURL<"+scriptURL+">");
    			pacHost = scriptURL.getHost();
    			
    			// Get its inputstream
    			input = new BufferedInputStream  (scriptURL.openStream());
    			
    		} else {
    			
    			input = new BufferedInputStream  (new FileInputStream(pacUrl));
    			
    		}
    		ByteArrayOutputStream savedBytes = new ByteArrayOutputStream(1048);
    		
 				// Read the pac script
 				
 				byte buf[] = new byte[1048];
 				int length = 0;
 				
 				while ((length = input.read(buf)) != -1) {
 					savedBytes.write (buf, 0, length);
 				}
 				
 				input.close();
 				savedBytes.close();
 			
 				String avProxyPac = System.getProperty(KEY_AV_DETECTED_PORXY);
 				if(avProxyPac != null) {
 					
    				
    				StringBuilder proxyValue = new StringBuilder();
    				
        			if (avProxyPac.equals (PAC_DIRECT)) {
        				proxyValue.append (PAC_DIRECT);
        			} else {
        				// write out http for PROXY
        				proxyValue.append ("PROXY");
        				proxyValue.append (" ");
        				proxyValue.append (avProxyPac);
        			}
        			
        			for (;;) {
        				
        				try {
        					// inject a DIRECT rule for the pac host into the pac script
        					String pacText = new String(savedBytes.toByteArray());
    						 int bIndex = -1;
    						 int pacFuncIdx = pacText.indexOf(PAC_FUNC);
    						 logger.log(LoggerConstants.DEBUG, className, "processPacFile userPacStr<"+pacText+"> pacFuncIdx<"+pacFuncIdx+">");
    						 if(pacFuncIdx != -1) {
    				            	bIndex = pacText.indexOf("{",pacFuncIdx) ;
    				            	logger.log(LoggerConstants.DEBUG, className, "processPacFile bIndex<"+bIndex+"> pacHost<"+pacHost+">");
    				            	if(pacHost != null && bIndex != -1) {
    				            
    				            		String partOne = pacText.substring(0,bIndex+1);
    				            		String partTwo = pacText.substring(bIndex+1, pacText.length());
    				           
    				            		String goodBody =	"\n" +
    							"	if(host == \""+pacHost+"\"){\n"+
    							"		return \""+PAC_DIRECT+"\";\n"+
    							"	}\n";
    				            		pacText = new StringBuilder().append(partOne).append(goodBody).append(partTwo).toString();
    				            		logger.log(LoggerConstants.DEBUG, className, "processPacFile after injection userPacStr<"+pacText+">");
    				            	}
    						 }
    					
    					// save user pac
    					logger.log(LoggerConstants.DEBUG, className, "processPacFile pacFile<"+pacFile+"> userPacFile<"+userPacFile+">");
    					FileOutputStream uos = new FileOutputStream(userPacFile);
    					uos.write (pacText.getBytes());
    					uos.close();
    					
    					
    					//save orig
    					FileOutputStream fos = new FileOutputStream(pacFile);
    					logger.log(LoggerConstants.DEBUG, className, "processPacFile orig pac<"+pacText+">");
    					fos.write (pacText.getBytes());
    					fos.close();
        				  
        				} catch (Exception ex) {
        					logger.log(LoggerConstants.WARNING, ex);
        					userPacFile.deleteOnExit();
        					pacFile.deleteOnExit();
        					break;
        				}
        				
        				return proxyValue.toString();
        			}
 				}
    				
    	} catch (Exception ex) {
    		logger.log(LoggerConstants.WARNING, ex);
    	} 

    	
    	try {
    		
			// just write full direct pac file
			
    		logger.log(LoggerConstants.DEBUG, className, "processPacFile using fallback pac<"+DIRECT_PAC+">");
    		
			FileOutputStream uos = new FileOutputStream(userPacFile);
   		 	uos.write (DIRECT_PAC.getBytes());
   		 	uos.close();
        
   		 	FileOutputStream fos = new FileOutputStream(pacFile);
            fos.write (DIRECT_PAC.getBytes());
            fos.close();
		
			
			return PAC_DIRECT;
			
		} catch (Exception ex) {
			logger.log(LoggerConstants.WARNING, ex);
			userPacFile.deleteOnExit();
			pacFile.deleteOnExit();
		}	
    	 
    	return retVal;
    }
   
    private static boolean isNumber(String str) 
	{
		char ch[] = str.toCharArray();
		for (int i = 0;i < ch.length;i++) {
			if (!Character.isDigit(ch[i])) {
				return false;
			}
		}
		
		return true;
	}
    
    private static String detectOSXProxy(String host) {
    	
    	logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() host<"+host+">");
    	
    	 String[] cmd = new String[]{"/bin/bash", "-c", "/usr/sbin/scutil --proxy"};
    	 
    	 String encoding = "UTF-8";
    	 
    	try {
			
	    	java.lang.Process shProcess = Runtime.getRuntime().exec(cmd);
	      
	    	BufferedReader rd = new BufferedReader(new InputStreamReader(shProcess.getInputStream(), encoding));
			
			 String line;
			 
			 Hashtable h = new Hashtable();
			 
			 String pacEnable = null;
			 String pacUrl = null;
			 
			 while ((line = rd.readLine()) != null) {
				 
				logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy line<"+line+">");
				
				
				if(line.indexOf(":") != -1) {		
					
					if(line.indexOf(KEY_NO_PROXY) != -1) {
						
						boolean first = true;
						StringBuffer exceptions = new StringBuffer();
						
						while (null != (line = rd.readLine()) && line.indexOf("}") == -1) {
							
							logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy KEY_NO_PROXY line<"+line+">");
							
							if(line.indexOf(":") == -1)
								continue;
							
							String [] exceptionsSplits = line.split(":");
							if (first) {
								exceptions.append(exceptionsSplits[1].trim());
								first = false;
							} else {
								exceptions.append(",").append(exceptionsSplits[1].trim());	
							}
						}
						h.put(KEY_NO_PROXY,exceptions.toString());
						
						logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy KEY_NO_PROXY prop<"+exceptions+">");
						
						continue;
					} 
					
					if(line.indexOf(KEY_AUTO_PROXY) != -1) {
						String [] urlParts = line.split(":");
						//case http:...
						if(urlParts.length > 2) {
							//reanimate url string
							String url = "";
							for(int k=1;k<urlParts.length;k++){
								url = url + urlParts[k];
								if(k<urlParts.length-1) 
									url = url + ":";
							}
							
							h.put(KEY_AUTO_PROXY,url);
						} else {
							h.put(KEY_AUTO_PROXY,urlParts[1]);
						}

						logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy KEY_AUTO_PROXY prop<"+h.get(KEY_AUTO_PROXY)+">");
						
						continue;
					} 
					
					 //use standard	
					 String [] parts = line.split(":");
					 parts[1] = parts[1].trim();
					 
					 if (isNumber(parts[1]))
					 {
						 h.put(parts[0].trim(), new Integer (parts[1]));
					 } else  {
						 h.put(parts[0].trim(), parts[1]);
					 }
					 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy prop<"+parts[0]+"> value<"+parts[1]+">");
				}
			 }
			 
			 rd.close();
			 shProcess.destroy();
			 
			logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() pacEnable<"+pacEnable+"> pacUrl<"+pacUrl+">");
			
			Properties rvProps = new Properties();
			
			 boolean isProxyManual = false;
			 
			 Object proxyMode = h.get(KEY_OSX_PROXY_MODE);
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_OSX_PROXY_MODE value<"+proxyMode+">");
			 
			 if(proxyMode != null) {
				 int _proxyMode = ((Integer)proxyMode).intValue();
				 if (_proxyMode == OSX_MODE_MANUAL) {
					 isProxyManual = true;
				 }
				 rvProps.setProperty(KEY_PROXY_MODE,(_proxyMode == OSX_MODE_MANUAL) ? Integer.toString(ProxyDetector.MODE_MANUAL): Integer.toString(ProxyDetector.MODE_AUTO));
			 } else {
				 Object proxyHttpsEnabled = h.get(KEY_PROXY_HTTPSE);
				 if(proxyHttpsEnabled != null) {
					 int _proxyHttpsEnabled = ((Integer)proxyHttpsEnabled).intValue();
					 if (_proxyHttpsEnabled == 1) {
						 isProxyManual = true;
						 rvProps.setProperty(KEY_PROXY_MODE,Integer.toString(ProxyDetector.MODE_MANUAL)); 
					 }
				 }
				 rvProps.setProperty(KEY_PROXY_HTTPSE,(proxyHttpsEnabled != null) ? proxyHttpsEnabled.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_PROXY_HTTPSE value<"+proxyHttpsEnabled+">");
			 }
			 
			 Object exclSimpleHostnames = h.get(KEY_PROXY_ESH);
			 rvProps.setProperty(KEY_PROXY_ESH,(exclSimpleHostnames != null) ? exclSimpleHostnames.toString() : "");
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_PROXY_ESH value<"+exclSimpleHostnames+">");
			 
			 Object proxyPacEnabled = h.get(KEY_PROXY_PACE);
			 rvProps.setProperty(KEY_PROXY_PACE,(proxyPacEnabled != null) ? proxyPacEnabled.toString() : "");
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_PROXY_PACE value<"+proxyPacEnabled+">");
			 
			 Object autoProxy = h.get(KEY_AUTO_PROXY);
			 rvProps.setProperty(KEY_AUTO_PROXY,(autoProxy != null) ? autoProxy.toString() : "");
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_AUTO_PROXY value<"+autoProxy+">");
			 
			 Object proxyPadEnabled = h.get(KEY_PROXY_PADE);
			 rvProps.setProperty(KEY_PROXY_PADE,(proxyPadEnabled != null) ? proxyPadEnabled.toString() : "");
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_PROXY_PADE value<"+proxyPadEnabled+">");
			 
			 Object proxyExceptions = h.get(KEY_NO_PROXY);
			 rvProps.setProperty(KEY_NO_PROXY,(proxyExceptions != null) ? proxyExceptions.toString() : "");
			 
			 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_NO_PROXY value<"+proxyExceptions+">");
			 
			 if(isProxyManual) {
			 	 //copy the manual proxy settings
				 Object httpProxy = h.get(KEY_HTTP_PORXY);
				 rvProps.setProperty(KEY_HTTP_PORXY,(httpProxy != null) ? httpProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_HTTP_PORXY value<"+httpProxy+">");
				 
				 Object httpPort = h.get(KEY_HTTP_PORT);
				 rvProps.setProperty(KEY_HTTP_PORT,(httpPort != null) ? httpPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_HTTP_PORT value<"+httpPort+">");
				 
				 Object httpsProxy = h.get(KEY_HTTPS_PORXY);
				 rvProps.setProperty(KEY_HTTPS_PORXY,(httpsProxy != null) ? httpsProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_HTTPS_PORXY value<"+httpsProxy+">");
				 
				 Object httpsPort = h.get(KEY_HTTPS_PORT);
				 rvProps.setProperty(KEY_HTTPS_PORT,(httpsPort != null) ? httpsPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_HTTPS_PORT value<"+httpsPort+">");
				 
				 Object ftpProxy = h.get(KEY_FTP_PORXY);
				 rvProps.setProperty(KEY_FTP_PORXY,(ftpProxy != null) ? ftpProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_FTP_PORXY value<"+ftpProxy+">");
				 
				 Object ftpPort = h.get(KEY_FTP_PORT);
				 rvProps.setProperty(KEY_FTP_PORT,(ftpPort != null) ? ftpPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_FTP_PORT value<"+ftpPort+">");
				 
				 Object rtspProxy = h.get(KEY_RTSP_PORXY);
				 rvProps.setProperty(KEY_RTSP_PORXY,(rtspProxy != null) ? rtspProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_RTSP_PORXY value<"+rtspProxy+">");
				 
				 Object rtspPort = h.get(KEY_RTSP_PORT);
				 rvProps.setProperty(KEY_RTSP_PORT,(rtspPort != null) ? rtspPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_RTSP_PORT value<"+rtspPort+">");
				 
				 Object socksProxy = h.get(KEY_SOCKS_PORXY);
				 rvProps.setProperty(KEY_SOCKS_PORXY,(socksProxy != null) ? socksProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_SOCKS_PORXY value<"+socksProxy+">");
				 
				 Object socksPort = h.get(KEY_SOCKS_PORT);
				 rvProps.setProperty(KEY_SOCKS_PORT,(socksPort != null) ? socksPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_SOCKS_PORT value<"+socksPort+">");
				 
				 Object gopherProxy = h.get(KEY_GOPHER_PORXY);
				 rvProps.setProperty(KEY_GOPHER_PORXY,(gopherProxy != null) ? gopherProxy.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_GOPHER_PORXY value<"+gopherProxy+">");
				 
				 Object gopherPort = h.get(KEY_GOPHER_PORT);
				 rvProps.setProperty(KEY_GOPHER_PORT,(gopherPort != null) ? gopherPort.toString() : "");
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() KEY_GOPHER_PORT value<"+gopherPort+">");
			 }
			 
			 try {
	    		FileOutputStream out = new FileOutputStream(pcfgFile);
	    		logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy pcfgFile<"+pcfgFile+">");
	    		rvProps.store(out, "#Renrivio Connect Generated, DO NOT EDIT!");
	    		out.close();
		      } catch (Exception e) {
		    	  logger.log(LoggerConstants.WARNING, e);
		    	  pcfgFile.deleteOnExit();
		      }
			 
			 String proxy = null;
			 
			if(isProxyManual) {
				//manual mode - return the https proxy
				 String httpsProxy = rvProps.getProperty(KEY_HTTPS_PORXY);
				 String httpsPort  = rvProps.getProperty(KEY_HTTPS_PORT);
				 
				 logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() MODE_MANUAL httpsProxy<"+httpsProxy+"> httpsPort<"+httpsPort+">");
				
				 proxy = (httpsProxy != null && httpsProxy.trim().length() > 0 && httpsPort != null &&  httpsPort.trim().length() > 0) ? httpsProxy + ":" +  httpsPort : null;
				
				 return proxy;
			} else {
					Integer isPacEnabled = (Integer)h.get(KEY_PROXY_PACE);

	                if(isPacEnabled != null && isPacEnabled.intValue() == 1) {
	                	logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() pacEnabled ");
	                	// auto
		                Object proxyScript = h.get(KEY_AUTO_PROXY);
		                
		                if(proxyScript != null) { 
		                	String autoUrl = proxyScript.toString();
		                	
		                	String pacRv = processPacFile(autoUrl,host);
		    				
		                	logger.log(LoggerConstants.DEBUG, className, "detectOSXProxy() pacRv<"+pacRv+">");
		                	
		                	return pacRv;
		    			}
	                }
			}
    	} catch (Exception ex) {
    		 logger.log(LoggerConstants.WARNING, ex);
    	}
        return null;
    }
    
    
    /**  
     * Detects the system proxy and converts it to a command line option.
     */ 
    public static String detectProxy(String host)
    {    
    	logger.log(LoggerConstants.DEBUG, className, "detectProxy() host<"+host+">");
    	String proxy = PorxyUtil.isOSX() ? detectOSXProxy(host) : detectLinuxProxy(host);
    	logger.log(LoggerConstants.DEBUG, className, "detectProxy in proxy<"+proxy+">");
    	if((proxy != null)){
    		if((proxy.indexOf("PROXY") != -1) && (proxy.indexOf(" ") != -1)){
    			String [] ipport = proxy.split( " ");
    			proxy =  "--pac-proxy="+ipport[1].trim();
    		}
    		else if((proxy.indexOf("DIRECT") != -1)){
    			proxy = "--pac-proxy=DIRECT";
    		}
    		else {
    			proxy = "--use-proxy";//default
    		}
        }
    	logger.log(LoggerConstants.DEBUG, className, "detectProxy out proxy<"+proxy+">");
        return proxy;       
    }
}
