package com.evravel.djnyaman.nofinasia;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. PendingIntents that differ only in their extras
 * count as the same, so each one gets a code of its own. The count starts from the clock, so
 * codes of an earlier process are not handed out again.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger((int) (System.currentTimeMillis() / 1000));

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
