package browser;

import java.util.ArrayList;
import java.util.List;

/** The page stand-in, keeping every script the applets send it. */
public class RecordingPage extends Page {
    public final List<String> scripts = new ArrayList<String>();

    public Object eval(String script) {
        scripts.add(script);
        return super.eval(script);
    }
}
