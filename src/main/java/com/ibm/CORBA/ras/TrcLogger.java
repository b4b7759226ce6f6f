package com.ibm.CORBA.ras;

/**
 * A destination for trace or message records.
 */
public interface TrcLogger {
    void setLogging(boolean on);
    boolean isLogging();
    /** stdout, stderr or a file name. */
    void setLoggingOutput(String output);
    void log(int level, String cls, String loc, String msg);
}
