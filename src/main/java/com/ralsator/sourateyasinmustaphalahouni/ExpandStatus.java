package com.ralsator.sourateyasinmustaphalahouni;

/**
 * What a playlist manager is doing or last did. The names are stored under the managers' STATUS
 * preference and sent in their STATUS extra, so renaming a constant breaks both.
 */
public enum ExpandStatus {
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
