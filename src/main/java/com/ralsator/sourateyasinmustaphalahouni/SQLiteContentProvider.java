/*
 * Declares an abstract content provider base that holds a per-thread Boolean transaction flag.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider
        extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
