/*
 * Checks Logger's level cap and auxiliary writer: with the cap off a DEBUG line is dropped and a
 * WARNING reaches the writer; the in-memory list keeps only its newest lines.
 */
package com.renrivio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import org.junit.Test;

public class LoggerTest {

    @Test
    public void levelCapAndAuxWriter() {
        Logger logger = Logger.getInstance();
        StringWriter aux = new StringWriter();
        logger.setAuxWriter(aux);
        logger.setMaxLogLevel(false);
        logger.log(LoggerConstants.DEBUG, "LoggerTest", "hidden");
        logger.log(LoggerConstants.WARNING, "LoggerTest", "shown");
        logger.setMaxLogLevel(true);
        for (int i = 0; i < 60; i++) {
            logger.log(LoggerConstants.DEBUG, "LoggerTest", "line " + i);
        }
        // Logger is a single shared instance, so the cap is set back off for whatever runs next.
        logger.setMaxLogLevel(false);
        assertTrue(aux.toString().startsWith("WARNING  "));
        assertTrue(aux.toString().contains(" - LoggerTest - shown"));
        assertTrue(!aux.toString().contains("hidden"));
        assertEquals("av.max.log.lines is 50 in the tests", 50, logger.getLogList().size());
        assertTrue(logger.getLogList().iterator().next().toString().endsWith("line 10"));
    }
}
