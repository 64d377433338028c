/*
 * Hands out increasing integers from one process-wide atomic counter.
 */
package com.mivorio.dev540689.app537644;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents that must not replace one another.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code that no earlier call in this process returned. */
    public static int next() {
        // Starts at 1. The atomic increment keeps concurrent callers from getting the same code,
        // and the count restarts with each process.
        return last.incrementAndGet();
    }
}
