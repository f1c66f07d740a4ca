/*
 * Lists the states that a load, expand or save job passes through, from its start to a fresh,
 * stale, missing, failed or cancelled end.
 */
package com.nordaria.realanimalsounds;

/**
 * Status of a playlist manager's job. The managers store it by name in their preferences and send
 * it in their broadcasts, so the names must not change.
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
