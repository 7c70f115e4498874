/*
 * Names the states of a playlist file's load, expansion and save: LOADING, EXPANDING and SAVING
 * are in progress, and the rest are the results, errors and cancellations of those steps.
 */
package com.rentabex.techwolvessongs;

/**
 * Where a playlist manager stands with its playlist file. The names are stored in preferences and
 * sent in broadcasts, so renaming a constant breaks reading them back.
 */
public enum LoadStatus {
    UNKNOWN,
    LOADING,
    EXPANDING,
    SAVING,
    SAVED,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDED,
    ERROR_LOADING,
    ERROR_SAVING,
    ERROR_EXPANDING,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING
}
