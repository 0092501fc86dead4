/*
 * Stand-in for the Java Plug-in's LiveConnect class netscape.javascript.JSObject: only the members
 * the applets call. The plug-in itself is the applets' host and is not rebuilt.
 */
package netscape.javascript;

import java.applet.Applet;
import java.applet.AppletContext;

public abstract class JSObject {

    /** The window of the page that embeds the applet: its AppletContext, when that is a JSObject. */
    public static JSObject getWindow(Applet applet) {
        AppletContext page = applet.getAppletContext();
        if (page instanceof JSObject) {
            return (JSObject) page;
        }
        throw new IllegalStateException("no page window for " + applet);
    }

    public abstract Object eval(String s);
}
