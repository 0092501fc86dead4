/*
 * Stand-in for the browser, its Java Plug-in and the appliance's page script, which host the
 * applets: it embeds them as the plug-in does (AppletStub, init, start, stop, destroy), plays the
 * page's LiveConnect calls from a page file, one step a line, and answers the applets' javascript:
 * URLs and JSObject.eval calls. Not the real host; see README.md for the page file's steps.
 */
package browser;

import com.renrivio.util.AvPluginProxyServiceProvider;
import com.sun.java.browser.net.ProxyInfo;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import netscape.javascript.JSObject;

public class Page extends JSObject implements AppletContext {

    private final Map<String, Applet> applets = new HashMap<String, Applet>();
    private final String proxyFile = System.getProperty("browser.proxy");

    /** The plug-in's handler for javascript: URLs, whose whole text after the scheme is the script. */
    static {
        URL.setURLStreamHandlerFactory(protocol -> !"javascript".equals(protocol) ? null : new URLStreamHandler() {
            protected void parseURL(URL u, String spec, int start, int limit) {
                setURL(u, "javascript", "", -1, "", null, spec.substring(start), null, null);
            }

            protected URLConnection openConnection(URL u) throws IOException {
                throw new IOException("the page runs " + u.getPath());
            }
        });
        final String user = System.getProperty("browser.proxy.user");
        if (user != null) {
            Authenticator.setDefault(new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(user,
                            System.getProperty("browser.proxy.password", "").toCharArray());
                }
            });
        }
    }

    public static void main(String[] args) throws Exception {
        Page page = new Page();
        for (String line : Files.readAllLines(new File(args[0]).toPath())) {
            line = line.replaceFirst("#.*", "").trim();
            try {
                if (line.length() > 0) {
                    page.step(line);
                }
            } catch (Exception e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                System.out.println(line + " threw " + cause);
            }
        }
        System.exit(0);
    }

    /** Runs one step of the page script. */
    public void step(String line) throws Exception {
        String[] words = line.split("\\s+");
        if (words[0].equals("load")) {
            load(words);
        } else if (words[0].equals("unload")) {
            Applet applet = applets.remove(words[1]);
            applet.stop();
            applet.destroy();
        } else if (words[0].equals("proxyinfo")) {
            ProxyInfo[] proxies = new AvPluginProxyServiceProvider().getProxyInfo(new URL(words[1]));
            if (proxies == null || proxies.length == 0) {
                System.out.println("proxyinfo " + words[1] + ": no proxy");
            } else {
                for (ProxyInfo proxy : proxies) {
                    System.out.println("proxyinfo " + words[1] + ": " + (proxy == null ? "DIRECT" : "host="
                            + proxy.getHost() + " port=" + proxy.getPort() + " socks=" + proxy.isSocks()));
                }
            }
        } else {
            System.out.println(line + " = " + call(line));
        }
    }

    private void load(String[] words) throws Exception {
        final Map<String, String> params = new HashMap<String, String>();
        for (int i = 3; i < words.length; i++) {
            int eq = words[i].indexOf('=');
            params.put(words[i].substring(0, eq), words[i].substring(eq + 1));
        }
        final URL codebase = new URL(params.get("codebase"));
        final Applet applet = (Applet) Class.forName(words[2]).getDeclaredConstructor().newInstance();
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return applets.containsValue(applet);
            }

            // Returns the codebase as the document base, where the plug-in gives the URL of the
            // page that holds the applet.
            public URL getDocumentBase() {
                return codebase;
            }

            public URL getCodeBase() {
                return codebase;
            }

            public String getParameter(String name) {
                return params.get(name);
            }

            public AppletContext getAppletContext() {
                return Page.this;
            }

            // Ignores the request; the plug-in would resize the applet's area on the page.
            public void appletResize(int width, int height) {
            }
        });
        applets.put(words[1], applet);
        applet.init();
        applet.start();
    }

    /** A LiveConnect call, NAME.Method(ARG, ...), or a read of a public field, NAME.Field. */
    public Object call(String expr) throws Exception {
        int dot = expr.indexOf('.');
        Applet applet = applets.get(expr.substring(0, dot));
        int paren = expr.indexOf('(');
        if (paren == -1) {
            return applet.getClass().getField(expr.substring(dot + 1)).get(applet);
        }
        String name = expr.substring(dot + 1, paren);
        String inner = expr.substring(paren + 1, expr.lastIndexOf(')')).trim();
        String[] args = inner.length() == 0 ? new String[0] : inner.split("\\s*,\\s*");
        for (Method m : applet.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> type = m.getParameterTypes()[i];
                    String arg = args[i].replaceAll("^\"|\"$", "");
                    values[i] = type == int.class ? Integer.valueOf(arg)
                            : type == boolean.class ? Boolean.valueOf(arg) : arg;
                }
                return m.invoke(applet, values);
            }
        }
        throw new NoSuchMethodException(expr);
    }

    /** The page's script functions the applets call, each printed as the page runs it. */
    public Object eval(String script) {
        // Only the two proxy-settings functions do anything here; any other script is printed and
        // gives null, where the browser would run it.
        System.out.println("page: " + script);
        try {
            if (script.startsWith("getPorxySettings(")) {
                if (proxyFile == null) {
                    return "";
                }
                StringWriter text = new StringWriter();
                readSettings().store(text, null);
                return text.toString();
            }
            if (script.startsWith("setPorxySettings(")) {
                Properties settings = readSettings();
                settings.setProperty("ProxyConfigurationSelected", "2");
                settings.setProperty("ProxyAutoConfigURLString",
                        script.substring(script.indexOf('"') + 1, script.lastIndexOf('"')));
                try (FileOutputStream out = new FileOutputStream(proxyFile)) {
                    settings.store(out, "browser proxy settings");
                }
                System.out.println("page: browser proxy settings now " + settings);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return null;
    }

    private Properties readSettings() throws IOException {
        Properties settings = new Properties();
        if (proxyFile != null && new File(proxyFile).exists()) {
            try (InputStream in = new FileInputStream(proxyFile)) {
                settings.load(in);
            }
        }
        return settings;
    }

    public void showDocument(URL url) {
        if ("javascript".equals(url.getProtocol())) {
            eval(url.getPath());
        } else {
            System.out.println("page: open " + url);
        }
    }

    public void showDocument(URL url, String target) {
        showDocument(url);
    }

    public String toString() {
        return System.getProperty("browser.name", "Mozilla Firefox");
    }

    public AudioClip getAudioClip(URL url) {
        // Gives null, and getImage below does the same, where the plug-in returns a clip or image
        // loaded from the URL.
        return null;
    }

    public Image getImage(URL url) {
        return null;
    }

    public Applet getApplet(String name) {
        return applets.get(name);
    }

    public Enumeration<Applet> getApplets() {
        return Collections.enumeration(applets.values());
    }

    public void showStatus(String status) {
        // Prints the text; the plug-in shows it in the browser's status area.
        System.out.println("page: status " + status);
    }

    /**
     * Drops the stream, and getStream always gives null, where an AppletContext keeps each stream
     * under its key for later lookup.
     */
    public void setStream(String key, InputStream stream) {
    }

    public InputStream getStream(String key) {
        return null;
    }

    public Iterator<String> getStreamKeys() {
        return Collections.<String>emptyList().iterator();
    }
}
