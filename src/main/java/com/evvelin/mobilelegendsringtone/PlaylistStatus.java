/*
 * Covers loading, expansion and saving, each with its in-progress, outcome, failure and
 * cancellation states.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * Where a playlist manager's last job stands. The names are stored and sent, then read back with
 * valueOf.
 */
public enum PlaylistStatus
{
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
