package com.torlaVio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new code, so a PendingIntent is never a
 * reused one with another's extras; the count starts from the clock, so codes of a process that
 * has ended are not met again.
 */
public class RequestCodes {
    private static final AtomicInteger lastCode = new AtomicInteger((int)System.currentTimeMillis());

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
