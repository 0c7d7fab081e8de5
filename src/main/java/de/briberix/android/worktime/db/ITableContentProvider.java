/*
 * Defines the contract each table class meets so a content provider can pass delete, insert,
 * query, update and column checks to it, along with the open database and a numeric URI code. Each
 * table builds its four codes as its own base id plus one of these offsets: all items, one item by
 * id, active items, and one active item by id.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Set;

public interface ITableContentProvider { 
	public static final String BASE_PATH = "";
	public static final String BASE_PATH_ACTIVE = "active";
	/**
	 * Implementing classes redeclare _TABLE_ID and the four codes, which hides these values. For
	 * example, a table with base 30 gets codes 30, 32, 34 and 36.
	 */
	public static final int _TABLE_ID = -100;
    public static final int _ITEMS_OFFSET = 0;
    public static final int _ITEM_ID_OFFSET = 2;
    public static final int _ACTIVE_ITEMS_OFFSET = 4;
    public static final int _ACTIVE_ITEM_ID_OFFSET = 6;
    public static final int ITEMS = -1;
    public static final int ITEM_ID = -2;
    public static final int ACTIVE_ITEMS = -3;
    public static final int ACTIVE_ITEM_ID = -4;
    
    public int cpDelete(SQLiteDatabase db, String lastPath, int uriId, Uri uri, String selection, String[] selectionArgs);
    public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values);
    public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri, String[] columns, String selection, String[] selectionArgs, String sortOrder);
    public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String selection, String[] selectionArgs);
    public void cpCheckColumnsAllowed(int uriId, Set<String> columns, boolean isColumnsCondition);
}
