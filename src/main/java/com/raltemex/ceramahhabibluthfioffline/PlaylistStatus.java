/*
 * Enumerates the loading, expanding and saving phases of a playlist, each with its in-progress,
 * success, error and cancelled outcomes.
 */
package com.raltemex.ceramahhabibluthfioffline;

/**
 * The state of the playlist manager's last operation. The names are persisted: renaming one breaks
 * the statuses already saved.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
