/*
 * Checks the order in which Resources resolves a key. The first test switches the component bundle
 * on the shared singleton and checks each lookup. The second loads Resources afresh, before any
 * component bundle has been set.
 */
package com.renrivio.locale;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class ResourcesTest {

    @Test
    public void lookupOrderIsAvresThenComponentThenTheKey() {
        Resources resources = Resources.getInstance();
        resources.setComponentBundle("ngjtest");
        try {
            assertEquals("INFO", resources.getString("INFORMATION"));
            assertEquals("from the component", resources.getString("COMPONENT_ONLY"));
            assertEquals("NO_SUCH_KEY", resources.getString("NO_SUCH_KEY"));
            resources.setComponentBundle("no-such-bundle");
            // When the named bundle cannot be found, COMPONENT_ONLY still resolves, so the bundle
            // set before it stays in effect.
            assertEquals("from the component", resources.getString("COMPONENT_ONLY"));
        } finally {
            // Resources is one instance shared by every test, so the bundle goes back to ngj even
            // when an assertion fails.
            resources.setComponentBundle("ngj");
        }
    }

    @Test
    public void beforeAnyComponentBundleAMissingKeyIsItself() throws Exception {
        URL classes = Resources.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent keeps the application class loader out, so Resources and its static state
        // load anew instead of reusing the instance the first test changed.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, null)) {
            Object resources = fresh.loadClass(Resources.class.getName()).getMethod("getInstance").invoke(null);
            assertEquals("NO_SUCH_KEY", resources.getClass().getMethod("getString", String.class).invoke(resources, "NO_SUCH_KEY"));
        }
    }
}
