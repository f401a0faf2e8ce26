/*
 * Hands out increasing request codes from one atomic counter shared by all threads.
 */
package com.evvelin.mobilelegendsringtone;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, a new one on every call.
 */
public final class IdGenerator
{
    /**
     * Seeded with the current time in seconds rather than a fixed number.
     */
    private static final AtomicInteger last = new AtomicInteger((int)(System.currentTimeMillis() / 1000));

    private IdGenerator()
    {
    }

    public static int next()
    {
        return last.incrementAndGet();
    }
}
