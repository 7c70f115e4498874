/*
 * Abstract content provider base that holds a per-thread Boolean flag.
 */
package com.rentabex.techwolvessongs;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}
