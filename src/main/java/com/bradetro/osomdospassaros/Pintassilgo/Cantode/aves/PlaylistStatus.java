package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

/**
 * Where a playlist manager's last LOAD, EXPAND or SAVE stands; kept in the manager's preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    /**
     * LOAD, EXPAND and SAVE each have in-progress, done and error states.
     */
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
