/*
 * Lists the states a playlist manager passes through while it loads, expands and saves a stored
 * playlist, with separate outcome states for each stage. Constants are stored by name, so renaming
 * one leaves earlier stored names unmatched.
 */
package com.ixlerel.dev14664.app744123;

/**
 * Status of a playlist manager, persisted by name in the manager's shared preferences and sent
 * with its broadcasts.
 */
public enum PlaylistStatus {
    /** Nothing has been stored yet */
    UNKNOWN,

    LOADING,
    /** The stored playlist was read and is young enough */
    FRESH,
    /** The stored playlist is older than the allowed age */
    STALE,
    /** There is no stored playlist */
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
