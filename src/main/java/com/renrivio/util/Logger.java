/*
 * Process-wide logger that formats each message with a level name, timestamp, thread name and
 * source. It prints the message to a replaceable stream and an optional in-memory writer, and
 * keeps the most recent lines in a bounded list. Messages more detailed than the current maximum
 * level are dropped. Both log methods are synchronized because they share the Date and
 * SimpleDateFormat fields.
 */
package com.renrivio.util;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class Logger {
    // singleton instance
    private static final Logger instance = new Logger();

    private ArrayList logList;
    /**
     * Lower numbers are more severe; a message passes only when its level is at or below this
     * value, so the default lets FATAL, ERROR and WARNING through.
     */
    private int maxLogLevel = LoggerConstants.WARNING;
    private int maxLines = 100;
    private Date logTime = new Date();
    private PrintStream logStream = System.out;
    private PrintWriter logAux = null;

    private SimpleDateFormat formater = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss:SSS");

    // shared instance constructor
    private Logger() {
        try {
            // A missing property makes trim throw NullPointerException and a non-number throws
            // NumberFormatException; both are swallowed and 100 stays, while " 250 " gives 250.
            maxLines =
                Integer
                    .parseInt((System
                        .getProperty("av.max.log.lines")).trim());
        } catch (Exception ex) {
        }
        logList = new ArrayList(maxLines);
    }

    /**
     * Returns the singleton Logger.
     */
    public static Logger getInstance() {
        return instance;
    }

    public void setAuxWriter(StringWriter stringWriter) {
        // Autoflush makes each println reach the StringWriter immediately.
        logAux = new PrintWriter(stringWriter, true);
    }

    public void setMaxLogLevel(boolean verbose) {
        maxLogLevel = (verbose ? LoggerConstants.DEBUG : LoggerConstants.WARNING);
    }

    public void setLogStream(PrintStream ps) {
        // The previous stream is closed unless it is System.out, which must stay open; failures
        // while closing are ignored.
        try {
            if (logStream != System.out) {
                logStream.close();
            }
        } catch (Throwable t) {
        }
        logStream = ps;
    }

    public Collection getLogList() {
        return logList;
    }

    public synchronized void log(int level, String where, String detail) {
        if (level <= maxLogLevel) {
            logTime.setTime(System.currentTimeMillis());
            StringBuffer sb = new StringBuffer(256);
            sb
                .append(LoggerConstants.levelNames[level])
                .append("  ")
                .append(formater.format(logTime))
                .append(" ")
                .append(Thread.currentThread().getName())
                .append(" - ")
                .append(where)
                .append(" - ")
                .append(detail);
            String msg = sb.toString();
            logList.add(msg);
            // Keeps at most maxLines entries by dropping the oldest: with 100, the 101st message
            // evicts the first.
            if ((logList.size()) > maxLines)
                logList.remove(0);
            if (level <= maxLogLevel) {
                // dump to the real log
                logStream.println(msg);
            }
            if (logAux != null) {
                logAux.println(msg);
            }
        }
    }

    public synchronized void log(int level, Throwable t) {
        // Stack traces are not added to logList; only the auxiliary writer gets a level and
        // timestamp prefix before the trace.
        if (level <= maxLogLevel) {
            // dump to the real log
            t.printStackTrace(logStream);
            if (logAux != null) {
                logTime.setTime(System.currentTimeMillis());
                logAux.print(LoggerConstants.levelNames[level]);
                logAux.print(" ");
                logAux.print(formater.format(logTime) + ": ");
                t.printStackTrace(logAux);
            }
        }
    }
}
