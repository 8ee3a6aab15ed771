package com.mivorio.dev485702.app442561;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each new, so one PendingIntent never replaces another. */
public final class RequestCodes {
    private static final AtomicInteger LAST = new AtomicInteger();

    private RequestCodes() {
    }

    /**
     * Starts at 1 and grows by one a call, from any thread, without a lock.
     */
    public static int next() {
        return LAST.incrementAndGet();
    }
}
