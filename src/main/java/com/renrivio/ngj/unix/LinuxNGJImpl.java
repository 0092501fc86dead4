/*
 * Drives a native client process (AvConnect under /usr/local/Renrivio) from an applet on Unix-like
 * systems. In activate, startNG runs inside a privileged block: it ensures a connectoid file
 * exists, launches the client with flags from NGJConstants, credentials, proxy settings and the
 * server, then waits for a socket file to publish a local port and connects to it. An NGMonitor
 * thread reads the client's output on that socket, records idle timeout or session expiry, and
 * wakes callers of queryNG, which readStatistics and getRipInternal use. The proxy is detected in
 * init; on non-macOS systems with a proxy, activate only asks the page to inject it and
 * porxyActivate later starts the client. deActivate runs the stop program, and the monitor tears
 * the socket down when the stream ends.
 */
package com.renrivio.ngj.unix;

import com.renrivio.ngj.NGJApplet;
import com.renrivio.ngj.NGJComponent;
import com.renrivio.ngj.common.BaseNGJComponent;
import com.renrivio.ngj.common.NGJConstants;
import com.renrivio.ngj.common.util.PorxyUtil;
import com.renrivio.ngj.common.util.ProxyDetector;
import com.renrivio.util.AvHttpURLConnection;
import com.renrivio.util.Logger;
import com.renrivio.util.LoggerConstants;
import com.renrivio.util.SysInfo;
import com.renrivio.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class LinuxNGJImpl extends BaseNGJComponent {
	public static final String PROP_SERVER = "vpn.server";

	public static final String PROP_REALM = "realm.name";

	public static final String LINUX_NG_PATH = "/usr/local/Renrivio";

	public static final String NG_SOCK_PATH = "/var/run/Renrivio/AvConnect.sock";

	public static final String RIP_CMD = "rip";

	/**
	 * Lazily created singleton returned by getInstance.
	 */
	private static NGJComponent instance;
	
	/**
	 * Set by the monitor thread when the client reports idle timeout or session expiry; both are
	 * cleared when a new control port is found.
	 */
	protected boolean timedout = false;

	protected boolean expired = false;
	
	/**
	 * Mirrors whether the last activation path returned 0; checked together with controlsock
	 * before any query to the client.
	 */
	protected boolean activated = false;

	/**
	 * Non-null while a control connection exists; startNG refuses to launch a second client while
	 * it is set.
	 */
	protected Socket controlsock = null;

	protected NGMonitor monitor = null;

	private String clientVersion = null;

	private String ip;

	private String connectionName;

	/**
	 * Statistics filled by readStatistics; a field that fails to parse keeps its previous value.
	 */
	private int redirMode = 0; 

	private long dataTransferred = 0;

	private long sessionLength = 0; 

	/**
	 * proxyHost, proxyPort and proxyAuth come from detectProxy; proxyParams comes from
	 * ProxyDetector and is passed verbatim on the client command line.
	 */
	protected String proxyAuth = null;
	protected String proxyHost = null;
	protected int proxyPort = 0;  
	protected String proxyParams = null;

	private String className = getClass().getName();
		
	@Override
	public int init(String server, String authCredentials, String realm) {
		// Proxy detection runs on every init, before the base class stores server, credentials and
		// realm.
		usingProxy = detectProxy();
		Logger.getInstance().log(LoggerConstants.DEBUG, className, "init() usingProxy<" + usingProxy + ">");
		return super.init(server, authCredentials, realm);
	}

	/**
	 * Returns true only when a proxy is in use on a non-macOS system, after asking the page to
	 * inject it. On macOS it prepares proxyParams for the command line and returns false, so
	 * activate starts the client directly.
	 */
	private boolean isProxyInjectable() {
		if (usingProxy) {
			if (SysInfo.isMacOSX() == false) {
				injectPorxy();
				return true;
			} else {
				// for OSX the proxy is passed to NG as command line parameters
				System.setProperty("AV_DETECTED_PORXY", proxyHost == null ? "DIRECT" : proxyHost + ":" + proxyPort);
				proxyParams = ProxyDetector.detectProxy(NGJApplet.getInstance().getCodeBase().getHost());
				Logger.getInstance().log(LoggerConstants.DEBUG, className, 
						"activate() OSX proxyParams <" + proxyParams + ">");
			}
		}
		return false;
	}
	
	@Override
	public int activate() {
		// On the injection path no client is started here; the result is 1 in setup mode and 0
		// otherwise. Every other path returns the code from startNG.
		int rc = ((Integer) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (isProxyInjectable()) {
					return new Integer(setup ? 1 : 0);
				}
				return new Integer(startNG(getInstallPath()));
			}
		})).intValue();
		
		activated = (rc == 0) ? true : false;
		return rc;
	}

	/**
	 * Calls the page's ngReady() only for non-macOS systems with a Mozilla user agent; a failure
	 * is logged and does not affect activation.
	 */
	private void activationComplete() {
		Logger.getInstance().log(LoggerConstants.DEBUG, className, "activationComplete() httpAgent<" + NGJApplet.httpAgent + ">");
		if (SysInfo.isMacOSX() == false) {
			if (NGJApplet.httpAgent != null) {
				String str_httpAgent = NGJApplet.httpAgent.toLowerCase();
				if (str_httpAgent.indexOf("mozilla") != -1) {
					// Invoke JS method - for Mozilla browsers only
					try {
						NGJApplet.getInstance().getAppletContext().showDocument( 
								new URL("javascript:ngReady();") ); // call our JS function
					} catch (Throwable th) {
						Logger.getInstance().log(LoggerConstants.FATAL, th);
					}  
				}
			}
		}
	}
	
	/**
	 * Takes the first proxy that the default ProxySelector gives for the code base URI. It returns
	 * false when there is none, when it has no address, or on any Throwable. Otherwise it probes
	 * the proxy to capture an authorization header, first with a plain request and then, if none
	 * was captured, with a fresh connection that tunnels. It returns true even if no header is
	 * obtained.
	 */
	private boolean detectProxy() {
		try {
			URI target = new URI(NGJApplet.getInstance().getCodeBase().toString());
			Proxy proxy = Proxy.NO_PROXY;
			try {
				List<Proxy> proxyList = ProxySelector.getDefault().select(target);
				if (proxyList.size() > 0) {
					proxy = proxyList.get(0);
				}
			} catch (IllegalArgumentException e) {
				log.log(LoggerConstants.DEBUG, e);
			}
			if (proxy == Proxy.NO_PROXY || proxy.address() == null) {
				log.log(LoggerConstants.DEBUG, className, "detectProxy() DIRECT CONNECTION!!!");
				return false;
			}
			log.log(LoggerConstants.DEBUG, className, "detectProxy() USING proxy<" + proxy + ">");
			InetSocketAddress isa = (InetSocketAddress)proxy.address();
			proxyHost = isa.getHostName();
			proxyPort = isa.getPort();
			log.log(LoggerConstants.DEBUG, className, "detectProxy() Got proxyHost<" + proxyHost + "> proxyPort<" + proxyPort + ">");
			// probe the proxy for its authentication header
			AvHttpURLConnection conn = new AvHttpURLConnection(target.toURL(), proxyHost, proxyPort);
			try {
				conn.getInputStream();
			} catch (Exception e1) {
				Logger.getInstance().log(LoggerConstants.DEBUG, e1);
			}
			if (conn.getProxyAuth() == null) {
				Logger.getInstance().log(LoggerConstants.WARNING, className,
						"detectProxy() PA extract failed");
				conn.disconnect();
				conn = new AvHttpURLConnection(target.toURL(), proxyHost, proxyPort);
				try {
					conn.doTunneling();
				} catch (Exception e1) {
					Logger.getInstance().log(LoggerConstants.DEBUG, e1);
				}  
			}
			if (conn.getProxyAuth() != null) {
				proxyAuth = conn.getProxyAuth();
				// Drops a case-insensitive "basic" scheme prefix, so "Basic abc=" becomes "abc=".
				int basicInx = proxyAuth.toLowerCase().indexOf("basic");
				if (basicInx != -1) {
					proxyAuth = proxyAuth.substring(basicInx + "basic".length(), proxyAuth.length()).trim();
				}
				Logger.getInstance().log(LoggerConstants.DEBUG, className, "detectProxy() got proxyAuth");
	
			}
			conn.disconnect();
		} catch (Throwable th) {
			Logger.getInstance().log(LoggerConstants.DEBUG, th);
			return false;
		}
		return true;
	}

	/**
	 * Passes a jar: URL pointing at ffproxy.html inside ffproxy.jar at the code base to the page's
	 * injectPorxy script, only for Mozilla user agents on non-macOS systems; every other case is
	 * logged as an error.
	 */
	private void injectPorxy() {
		Logger.getInstance().log(LoggerConstants.DEBUG, className, "injectPorxy() httpAgent<" + NGJApplet.httpAgent + ">");
		if (SysInfo.isMacOSX() == false) {
			if (NGJApplet.httpAgent != null) {
				String str_httpAgent = NGJApplet.httpAgent.toLowerCase();
				if (str_httpAgent.indexOf("mozilla") != -1) {
					// Invoke JS method - for Mozilla browsers only
					try {
						String sUrl = "jar:" + NGJApplet.getInstance().getCodeBase().toString() + "/ffproxy.jar!/ffproxy.html";
						Logger.getInstance().log(LoggerConstants.DEBUG, className, "injectPorxy() sUrl<" + sUrl + ">");
						NGJApplet.getInstance().getAppletContext().showDocument( 
								new URL("javascript:injectPorxy(\"" + sUrl + "\");") ); // call our JS function
					} catch (Throwable th) {
						Logger.getInstance().log(LoggerConstants.FATAL, th);
					}  
					return;
				}
			}
		}
		Logger.getInstance().log(LoggerConstants.ERROR, className, "injectPorxy() The Thing that should not be!!!");
	}

	@Override
	public int porxyActivate() {
		if (usingProxy && SysInfo.isMacOSX() == false) {
			System.setProperty("AV_DETECTED_PORXY", proxyHost == null ? "DIRECT" : proxyHost + ":" + proxyPort);
			try {
				proxyParams = ProxyDetector.detectProxy(NGJApplet.getInstance().getCodeBase().getHost());
				Logger.getInstance().log(LoggerConstants.DEBUG, className, 
						"porxyActivate() proxyParams <" + proxyParams + ">");
				int rc = startNG(this.getInstallPath());
				activated = (rc == 0) ? true : false;
				activationComplete();
				
				return rc;
			} catch (Throwable th) {
				Logger.getInstance().log(LoggerConstants.FATAL, th);
			}
		} else {
			Logger.getInstance().log(LoggerConstants.ERROR, className, "injectPorxy() The Thing that should not be!!!");
		}
		return -1;
	}
	
	@Override
	public int deActivate() {
		// Runs stopNG in a privileged block and returns the stop program's exit code.
		return ((Integer) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return new Integer(stopNG(getInstallPath()));
			}
		})).intValue();
	}

	@Override
	public int destroy() {
		return deActivate();
	}
		
	/**
	 * Returns the ffproxy page URL if NG reports a PAC file, otherwise null.
	 */
	@Override
	public String getRip()  {
		return ((String) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				return getRipInternal();
			}
		}));
	}
	
	@Override
	public int getConnectionStatus() {
		Boolean connected = ((Boolean) AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				// Connected requires both a successful activation and a live control socket.
				return new Boolean(activated && controlsock != null);	
			}
		}));
		
		// -2: idle timeout, -3: session expired, 1: connected, 0: disconnected
		return timedout ? -2 : expired ? -3 : connected.booleanValue() ? 1 : 0;
	}
	
	@Override
	public String getClientVersion() {
		// Can be retrieved while disconnected.
		if (this.clientVersion == null) {
			clientVersion = (String) AccessController.doPrivileged(new PrivilegedAction() {
				public Object run() {
					return readClientVersion();
				}
			});
			clientVersion = unmangleVersion(clientVersion);
		}
		return clientVersion;
	}

	/**
	 * Not used as an asyncronous call.
	 * Reads the statistics synchronously and returns 0.
	 */
	@Override
	public int refreshStatistics() {
		readStatistics();
		return 0;
	}

	/**
	 * Sum of bytes transferred in and out.
	 */
	@Override
	public long getDataTransferred() {
		return dataTransferred;
	}

	/**
	 * Returns the redirection mode reported by NG.
	 */
	@Override
	public long getRedirectionMode() {
		return redirMode;
	}

	@Override
	public String getIpAddress() {
		return ip;
	}  

	@Override
	public String getConnectionName() {
		return connectionName;
	}

	@Override
	public long getSessionLength() {
		return sessionLength;
	}

	private String getRipInternal() {
		// Queries are only sent while the monitor thread is running; otherwise the result is null.
		if ((activated == false) || (controlsock == null) || (monitor.isAlive() == false))
			return null;

		String rip = monitor.queryNG(RIP_CMD);
		log.log(LoggerConstants.DEBUG, className, "getRipInternal() rip<" + rip + ">");

		int lfInx = rip != null ? rip.indexOf("\n") : -1;
		
		// A reply counts only if it contains a newline and mentions ".AvConnect.pac"; otherwise
		// the result is null.
		if (lfInx != -1 && rip.indexOf(".AvConnect.pac") != -1) {
			rip = "jar:" + NGJApplet.getInstance().getCodeBase().toString() + "/ffproxy.jar!/ffproxy.html";
		} else {
			rip = null;
		}
		return rip;
	}
	
	protected void readStatistics() {
		if ((activated == false) || (controlsock == null) || (monitor.isAlive() == false))
			return;

		String data;

		data = monitor.queryNG("stat");
		log.log(LoggerConstants.DEBUG, className, "NG stats: " + data);
		int lfInx = data != null ? data.indexOf("\n") : -1;
		if (lfInx == -1) {
			log.log(LoggerConstants.ERROR, className, "Bad stat response from NG: " + data);
			return;
		}
		data = data.substring(0, lfInx);
		log.log(LoggerConstants.DEBUG, className, "NG stats (cleaned): " + data);
		String[] fields = data.split("####");
		if (fields.length < 6) {
			log.log(LoggerConstants.ERROR, className, "Bad stat response from NG: " + data);
			return;
		}
		ip = fields[0].trim();
		try {
			redirMode = Integer.parseInt(fields[1].trim());
		} catch (NumberFormatException nfe) {
		}
		connectionName = fields[2].trim();
		try {
			sessionLength = Long.parseLong(fields[3].trim());
		} catch (NumberFormatException nfe) {
		}
		try {
			dataTransferred = Long.parseLong(fields[4].trim()) + Long.parseLong(fields[5].trim());
		} catch (NumberFormatException nfe) {
		}
	}

	/**
	 * Joins the first two characters with a dot; the segment must have at least two characters or
	 * charAt throws.
	 */
	protected String splitSegment(String seg) {
		return "" + seg.charAt(0) + "." + seg.charAt(1);
	}

	protected String unmangleVersion(String vers) {
		String[] segs = vers.split("[.]");
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < segs.length; i++) {
			if (i > 0)
				s.append(".");
			String v = segs[i];
			if (i == 1)
				v = splitSegment(v);
			s.append(v);
		}
		return s.toString();
	}

	protected String readClientVersion() {
		return Util.readVersion(new File(getVerFile()));
	}

	protected String getVerFile() {
		return LINUX_NG_PATH + "/version";
	}

	/**
	 * Runs ctpid.sh through /bin/sh; the client counts as running only when the output parses to a
	 * nonzero pid, so unparseable output means not running.
	 */
	protected boolean isNGRunning() {
		ScriptExecutor se = getScriptExecutor();
		StringBuffer out = new StringBuffer();
		try {
			se.execute(new String[] { "/bin/sh", getInstallPath() + "/ctpid.sh" }, null, out, null);
			if (out.length() > 0) {
				int pid = 0;
				try {
					pid = Integer.parseInt(out.toString().trim());
				} catch (NumberFormatException nfe) {
				}
				log.log(LoggerConstants.DEBUG, className, "NG pid: " + pid);
				return pid != 0;
			}
			return false;
		} catch (IOException ioe) {
			Logger.getInstance().log(LoggerConstants.ERROR, ioe);
			return false;
		}
	}

	protected String getInstallPath() {
		return LINUX_NG_PATH;
	}

	protected String getConnectoidPath() {
		// Per-user directory, created if it is missing, that holds the .ctrc connectoid.
		File path = new File(Util.getUserHome(), ".renrivio");
		path.mkdirs();
		return path.toString();
	}

	protected String getConnectoidFile() {
		return ".ctrc";
	}

	/**
	 * Write a connectoid if necessary.
	 * Only writes out if the ctrc doesn't exist, is not readable, or doesn't contain
	 * a non-empty server and realm.
	 */
	protected void checkConnectoid() {
		File f = new File(getConnectoidPath(), getConnectoidFile());
		log.log(LoggerConstants.INFORMATION, className, "Checking connection information in " + f);
		if (!isValidConnectoid(f)) {
			writeConnectoid(f);
		}
	}  

	/**
	 * Existing properties are loaded and kept; only server and realm are overwritten. A write
	 * failure is printed, not thrown, so startNG continues.
	 */
	protected void writeConnectoid(File f) {
		log.log(LoggerConstants.INFORMATION, className, "Writing connection information (" + server + "," + realm + ") to " + f);

		Properties props = Util.readProperties(f);

		if (props == null) {
			props = new Properties();
		}

		props.setProperty(PROP_SERVER, server);
		props.setProperty(PROP_REALM, realm);

		FileOutputStream output = null;

		try {
			props.store(output = new FileOutputStream(f), "");
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Valid means readable and holding non-blank values for both vpn.server and realm.name; which
	 * server or realm is stored is not compared.
	 */
	protected boolean isValidConnectoid(File f) {
		if (f == null || !f.exists() || !f.canRead()) {
			return false;
		}

		// Make sure f contains an entry for the server/realm pair.

		Properties props = Util.readProperties(f);

		if (props == null) {
			return false;
		}

		String fileServer = props.getProperty(PROP_SERVER);
		String fileRealm = props.getProperty(PROP_REALM);

		return fileServer != null && fileServer.trim().length() > 0 && fileRealm != null && fileRealm.trim().length() > 0;
	}

	/**
	 * Returns 0 in setup mode without launching and 1 if a client already runs or a socket is
	 * held. It returns the launcher's nonzero exit code as is, -1 on IOException, and otherwise 0,
	 * even when the control socket could not be established. It is synchronized with stopNG and
	 * controlSocketDown.
	 */
	protected synchronized int startNG(String ngDir) {
		if (setup) {
			Logger.getInstance().log(LoggerConstants.INFORMATION, this.getClass().getName(), "Setting up CT");
			return 0;
		}
		

		if (isNGRunning() || controlsock != null) {
			Logger.getInstance().log(LoggerConstants.ERROR, this.getClass().getName(),
					"NG is already running?");
			return 1;
		}

		checkConnectoid();

		ScriptExecutor se = getScriptExecutor();
		try {
			// Argument order: binary, -b, optional flags, the fixed --odt and --no-detach, -t
			// credentials, -y, config directory, then the proxy parameters (with --proxy-auth only
			// when parameters exist), and the server last.
			ArrayList<String> cmdArgList = new ArrayList<String>();
			cmdArgList.add(getStartNG());
			cmdArgList.add("-b");
			if (NGJConstants.ENABLE_DEBUG) {
				cmdArgList.add("-d");
			}
			if (NGJConstants.PREF_LDNS) {
				cmdArgList.add("--ldns");				
			}	
			
			if (NGJConstants.NOEVENT) {
				cmdArgList.add("--noevent");				
			}
			
			if (NGJConstants.NOESP) {
				cmdArgList.add("--noesp");				
			}	

			if (NGJConstants.NOCMP) {
				cmdArgList.add("--nocmp");				
			}	
			
			if (NGJConstants.FILT) {
				cmdArgList.add("--filt");				
			}
			
			if (NGJConstants.OTUN) {
				cmdArgList.add("--otun");				
			}
			
			cmdArgList.add("--odt");
			cmdArgList.add("--no-detach");
			
			cmdArgList.add("-t");
			cmdArgList.add(authCredentials);
			cmdArgList.add("-y");
			cmdArgList.add("--avconf-dir=" + PorxyUtil.getNGCfgDirectory());
			if (proxyParams != null) {
				cmdArgList.add(proxyParams);
				if (proxyAuth != null) {
					cmdArgList.add("--proxy-auth=" + proxyAuth);
				}
			}
			cmdArgList.add(server);

			String[] cmdArgs = new String[cmdArgList.size()];
			cmdArgList.toArray(cmdArgs);

			// The socket file's timestamp is taken before launch so that connectControlSocket can
			// tell a file rewritten by this launch from a stale one.
			File csock = new File(NG_SOCK_PATH);
			long lm = csock.lastModified();

			int rc = se.execute(cmdArgs, null, null, null, false);
			if (rc != 0)
				return rc;

			connectControlSocket(csock, lm);
		} catch (IOException ioe) {
			Logger.getInstance().log(LoggerConstants.ERROR, ioe);
			return -1;
		}

		return 0;
	}

	protected void connectControlSocket(File csock, long lm) {
		// Polls up to 20 times at 200 ms (about 4 s) for the socket file to change and yield a
		// nonzero port. It then waits up to 150 times at 200 ms (about 30 s) for the monitor to
		// see a prompt or the connected message. Interruption while polling returns without
		// connecting.
		int cancel = 20;

		log.log(LoggerConstants.DEBUG, className, "Waiting for NG to start");

		int port = 0;
		// readPort is only evaluated after the timestamp has changed, and its result is assigned
		// to port inside the condition.
		while ((csock.lastModified() == lm || (port = readPort(csock)) == 0) && cancel-- > 0) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException ex) {
				return;
			}
		}
		
		if (port == 0) {
		    log.log(LoggerConstants.ERROR, className, "Unable to establish control socket - AvConnect failed to start");
		    return;
		}

		log.log(LoggerConstants.DEBUG, className, "NG started");
		timedout = false;
		expired = false;

		try {
			// Binds the local end to loopback with an ephemeral port.
			controlsock = new Socket("127.0.0.1", port, InetAddress.getByName("127.0.0.1"), 0);
			monitor = new NGMonitor(controlsock);
			monitor.start();

			cancel = 150;

			log.log(LoggerConstants.DEBUG, className, "Waiting for NG to connect");

			while (!monitor.isReady() && cancel-- > 0) {
				Thread.sleep(200);
			}

			log.log(LoggerConstants.DEBUG, className, "NG connected: " + monitor.isReady());
		} catch (InterruptedException ex) {
			log.log(LoggerConstants.ERROR, ex);
		} catch (UnknownHostException ex) {
			log.log(LoggerConstants.ERROR, ex);
		} catch (IOException ex) {
			log.log(LoggerConstants.ERROR, ex);
		}
	}

	/**
	 * Parses up to the first 512 bytes as a decimal integer, so "40123" gives 40123. Any
	 * non-digit, including a trailing newline, makes parseInt fail and the result 0, which
	 * connectControlSocket treats as not ready.
	 */
	protected int readPort(File f) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(f);
			byte[] buf = new byte[512];
			int rc = in.read(buf);
			if (rc <= 0)
				return 0;
			return Integer.parseInt(new String(buf, 0, rc));
		} catch (Exception ex) {
			return 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex2) {
				}
			}
		}
	}

	/**
	 * Called from the monitor thread when its stream ends and from stopNG on IOException. Clearing
	 * both fields makes getConnectionStatus report disconnected and lets startNG launch again.
	 */
	protected synchronized void controlSocketDown() {
		if (controlsock != null) {
			try {
				controlsock.close();
			} catch (Exception ex) {
			}
			controlsock = null;
		}
		if (monitor != null) {
			monitor.killNG();
			monitor = null;
		}
	}

	protected String getStartNG() {
		return new File(getInstallPath(), "AvConnect").toString();
	}

	protected String getStopNG() {
		return new File(getInstallPath(), "stopct").toString();
	}

	protected ScriptExecutor getScriptExecutor() {
		return new NixScriptExecutor();
	}

	protected synchronized int stopNG(String ngDir) {
		ScriptExecutor se = getScriptExecutor();
		try {
			// On success, socket teardown is left to the monitor thread, which calls
			// controlSocketDown when the client closes the stream.
			return se.execute(new String[] { getStopNG() }, null, null, null);
		} catch (IOException ioe) {
			Logger.getInstance().log(LoggerConstants.ERROR, ioe);
			controlSocketDown();
			return 1;
		}
	}

	/**
	 * Get the unique LinuxNGJImpl instance.
	 */
	public synchronized static NGJComponent getInstance() {
		if (instance == null) {
			instance = new LinuxNGJImpl();
		}
		return instance;
	}

	/**
	 * Reader thread for the control socket: it accumulates output in text and sets ready under
	 * this object's lock when a prompt or the connected message has arrived.
	 */
	class NGMonitor extends Thread {

		private final static String PROMPT = "CONNECT CMD>";

		private final static String CONNECTED = "VPN connection established";

		private Socket cs = null;

		private boolean killed = false;

		private boolean ready = false;

		private InputStream is = null;

		private OutputStream os = null;

		private StringBuffer text = new StringBuffer();

		public NGMonitor(Socket cs) {
			this.cs = cs;
		}

		public synchronized boolean isReady() {
			return ready;
		}

		/**
		 * Safe to call repeatedly. Clearing the streams makes the read loop and queryNG stop,
		 * interrupting covers a blocked wait, and closing the socket ends a blocked read.
		 */
		public synchronized void killNG() {

			if (cs == null || killed)
				return;

			killed = true;
			is = null;
			os = null;

			interrupt();

			try {
				cs.shutdownInput();
				cs.shutdownOutput();
				cs.close();
			} catch (Exception ex) {
			}

			cs = null;
		}

		/**
		 * Fires a query to the NG client.
		 * 
		 * This call will block until the client responds, or a timeout is reached.
		 * 
		 */
		public String queryNG(String query) {

			// Clears the buffer and ready, writes the query as one line, then waits up to 4 s for
			// run() to signal. It returns everything received since clearing, including the
			// prompt, or null on timeout or failure.
			if (killed || cs == null || is == null || os == null || !isAlive())
				return null;

			synchronized (text) {
				text.delete(0, text.length());
			}
			ready = false;
			try {
				os.write((query + "\n").getBytes());
			} catch (IOException ex) {
				log.log(LoggerConstants.ERROR, ex);
				return null;
			}
			// wait for a response with timeout

			synchronized (this) {
				try {
					// Checking ready first avoids waiting the full 4 s when the reply was
					// signalled before this thread reached wait.
					if (!ready)
						wait(4000);
				} catch (InterruptedException ie) {
				}
			}

			synchronized (text) {
				return ready ? text.toString() : null;
			}
		}

		/**
		 * Run - do all the work
		 */
		@Override
		public void run() {

			try {
				is = cs.getInputStream();
				os = cs.getOutputStream();
			} catch (IOException ex) {
				if (!killed) {
					log.log(LoggerConstants.ERROR, className, "Unable to get streams off commsocket");
					killNG();
				}
			}

			try {
				byte[] buf = new byte[512];
				int len = 0;

				// Each chunk is decoded separately as UTF-8 and added to the shared buffer; the
				// notify test looks at the whole buffer, not just the chunk.
				while (is != null && (len = is.read(buf)) != -1) {
					String txt = new String(buf, 0, len, "UTF-8");

					boolean notify = false;

					synchronized (text) {
						text.append(txt);
						notify = text.indexOf(PROMPT) != -1 || text.indexOf(CONNECTED) != -1;
					}

					log.log(LoggerConstants.DEBUG, className, "NG> " + txt);

					// The timeout and expiry markers are matched against the current chunk only.
					if (txt.indexOf("Idle timeout") != -1) {
						// detect idle timeout !!!
						timedout = true;
					} else if(txt.indexOf("Session Expired") != -1) {
						// detect session expiration
						expired = true;
					}

					if (notify) {
						synchronized (this) {
							ready = true;
							notifyAll();
						}
					}
				}
			} catch (UnsupportedEncodingException uee) {
				log.log(LoggerConstants.ERROR, uee);

			} catch (InterruptedIOException iioe) {
				// Ignore - this is normal operation when interrupted.
			} catch (IOException ex) {
			}

			// Reached on end of stream, read error or kill, so any ending of the reader tears down
			// the shared socket state.
			controlSocketDown();
		}
	}

}
