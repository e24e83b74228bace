/*
 * Measures wall-clock milliseconds between start and stop, logging the elapsed time under the
 * given name.
 */
package org.nortazo.util;

import java.util.logging.Logger;

public class Timer {

    private static Logger log = Logger.getLogger("Timer");

    private long start = 0;
    private String name;

    public Timer(String name) {
        this.name = name;
    }

    public Timer start() {
        start = System.currentTimeMillis();

        return this;
    }

    public long stop() {
        // Without a prior start call, start stays 0, so elapsed is milliseconds since the epoch.
        long elapsed = System.currentTimeMillis() - start;

        log.info(name + ": " + elapsed + "ms");

        return elapsed;
    }
}
