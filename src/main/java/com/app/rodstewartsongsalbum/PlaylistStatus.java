/*
 * Names each stage of a playlist manager's load, expand and save, with its running, finished,
 * error and cancelled outcomes.
 */
package com.app.rodstewartsongsalbum;

/**
 * The stage a playlist manager is at, stored by name in its preferences and sent with its
 * broadcasts.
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
