/*
 * Logs elapsed milliseconds at named points. start sets both marks, each check logs the time since
 * the previous point and since start, and end logs the total. A check before start measures from
 * zero.
 */
package kd.hr.homs.business.service.batcheffect.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Logs the time spent between named check points of one run.
 */
public class TimeLogger {

    private static final Log LOGGER = LogFactory.getLog(TimeLogger.class);

    private long startTime;
    private long lastTime;

    public static TimeLogger create() {
        return new TimeLogger();
    }

    public void start() {
        startTime = System.currentTimeMillis();
        lastTime = startTime;
    }

    public void check(String point) {
        long now = System.currentTimeMillis();
        LOGGER.info(String.format("%s: %d ms since last point, %d ms since start", point, now - lastTime, now - startTime));
        lastTime = now;
    }

    public void end() {
        LOGGER.info(String.format("finished in %d ms", System.currentTimeMillis() - startTime));
    }
}
