package com.ralsator.sourateyasinmustaphalahouni;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each is new, so the system never matches a new PendingIntent
 * to an earlier one with an equal intent and reuses that one's extras.
 */
public final class IdGenerator {

    private static final AtomicInteger NEXT = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
