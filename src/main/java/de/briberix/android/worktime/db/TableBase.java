/*
 * Holds the Context that table classes use to load localized exception messages.
 */
package de.briberix.android.worktime.db;

import android.content.Context;

public abstract class TableBase implements ITableContentProvider, ITable {
	public final Context CONTEXT; 
	
	public TableBase(Context context) {
		CONTEXT = context;
	}	
}
