package com.ibm.rmi.ras;

import com.ibm.CORBA.ras.TrcLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds trace written before the ORB's RAS set-up so it can be replayed into the real logger.
 * It keeps at most MAX_RECORDS records, the oldest dropped first.
 */
public class BufferedTrcLogger implements TrcLogger {
    private static final int MAX_RECORDS = 1000;

    private final List records = new ArrayList();
    private volatile boolean logging = true;

    public void setLogging(boolean on) { logging = on; }

    public boolean isLogging() { return logging; }

    public void setLoggingOutput(String output) {
    }

    public synchronized void log(int level, String cls, String loc, String msg) {
        if (records.size() == MAX_RECORDS)
            records.remove(0);
        records.add(new Object[] { Integer.valueOf(level), cls, loc, msg });
    }

    public synchronized void traceTo(TrcLogger target) {
        for (int i = 0; i < records.size(); i++) {
            Object[] r = (Object[]) records.get(i);
            target.log(((Integer) r[0]).intValue(), (String) r[1], (String) r[2], (String) r[3]);
        }
    }

    public synchronized void clear() {
        records.clear();
    }
}
