package com.sun.oz.log;

/**
 *  The SlmLog class is the single log of the SLM classes. Each
 *  message is written to standard error with its level and the
 *  class of the object that logged it.
 */
public class SlmLog {

    /**
     *  A static singleton reference to the log
     */
    private static SlmLog log;

    private SlmLog() {
    }

    public static synchronized SlmLog getInstance() {
        if (log == null) {
            log = new SlmLog();
        }
        return log;
    }

    /**
     * Example: level 7 from SlmProperties prints
     * "[7] com.sun.oz.util.SlmProperties: slm.locale = C".
     */
    public void println(Object source, int level, String message) {
        System.err.println("[" + level + "] " + source.getClass().getName() + ": " + message);
    }
}
