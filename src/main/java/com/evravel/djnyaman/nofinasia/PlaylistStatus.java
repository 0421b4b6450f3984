/*
 * Names the states of a playlist request: UNKNOWN, then the load, expand and save states, each
 * with its running, done and failed forms.
 */
package com.evravel.djnyaman.nofinasia;

/**
 * Progress of a playlist manager's LOAD, EXPAND and SAVE requests. Persisted with name() and read
 * back with valueOf, so the spellings must not change.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
