/*
 * Covers the three requests in turn, with UNKNOWN meaning no status has been recorded.
 */
package com.mivorio.dev540689.app537644;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE request stands; stored by name in the
 * manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, ERROR_LOADING, CANCELLED_LOADING, FRESH, STALE, NOT_FOUND,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
