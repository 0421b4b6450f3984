/*
 * A static counter seeded with the current time in seconds and raised by one on every next() call.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Hands out request codes for PendingIntents. PendingIntents that differ only in their extras
 * count as the same, so each one gets a code of its own. The count starts from the clock, so
 * codes of an earlier process are not handed out again.
 */
public final class IdGenerator {
    private static int lastId = (int) (System.currentTimeMillis() / 1000);

    /** Called on the main thread only. */
    public static int next() {
        // Pre-increment, so a seed of 1000 gives 1001 first.
        return ++lastId;
    }
}
