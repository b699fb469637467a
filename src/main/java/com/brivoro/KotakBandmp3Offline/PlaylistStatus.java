/*
 * Lists the statuses PlaylistManager stores by name, so renaming a constant makes readStatus fail
 * on values already stored.
 */
package com.brivoro.KotakBandmp3Offline;

/**
 * The playlist manager's last status, stored by name in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
