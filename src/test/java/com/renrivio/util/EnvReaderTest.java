/*
 * Checks that EnvReader's lookups agree with the JVM's environment: a set variable matches
 * System.getenv, an unset one gives null, and the full list holds the same value.
 */
package com.renrivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class EnvReaderTest {

    @Test
    public void readsTheEnvironmentThroughALoginShell() {
        EnvReader env = EnvReader.getInstance();
        assertEquals(System.getenv("HOME"), env.getOSEnv("HOME"));
        assertNull(env.getOSEnv("NO_SUCH_VARIABLE_SET"));
        assertEquals(env.getOSEnv("HOME"), env.getOSEnvList().getProperty("HOME"));
    }
}
