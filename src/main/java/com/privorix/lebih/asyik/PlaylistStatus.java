/*
 * Loading, expanding and saving each get running, result and error states; only loading and
 * expanding can be cancelled.
 */
package com.privorix.lebih.asyik;

/**
 * Where a playlist manager is with its playlist: stored in its preferences under "STATUS" (by name)
 * and sent with its broadcasts.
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
