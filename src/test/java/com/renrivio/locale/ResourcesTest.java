package com.renrivio.locale;

import static org.junit.Assert.assertEquals;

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
            assertEquals("from the component", resources.getString("COMPONENT_ONLY"));
        } finally {
            resources.setComponentBundle("ngj");
        }
    }
}
