/*
 * Abstract ContentProvider base holding a per-thread Boolean transaction flag.
 */
package com.ixlerel.dev5495.app636482;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();

}
