/*
 * Maps the projects table to content-provider operations. It distinguishes rows created through
 * cpInsert (pj_is_user_definied = 1) from built-in rows (0), such as the one seeded at creation.
 * Deletes reach only user-defined rows. Updates may change a built-in row's other columns but
 * never its name or comment. Queries read the table directly, unless the selection mentions
 * pj_all. In that case they read a view that adds a pseudo "all projects" row with id -100. Other
 * tables reference this table's name, prefix and columns.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.briberix.android.worktime.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProjectTable extends TableBase {
	/**
	 * Gives the URI codes ITEMS 10, ITEM_ID 12, ACTIVE_ITEMS 14 and ACTIVE_ITEM_ID 16.
	 */
	public static final int _TABLE_ID = 10;
	public static final int ITEMS = _TABLE_ID + _ITEMS_OFFSET;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;
		
	public static final String BASE_PATH = "projects";
	public static final String TABLE_NAME = "projects";
	/**
	 * Equals the table name, so ordinary queries read the table itself.
	 */
	public static final String SELECT_VIEW_NAME = "projects";
	public static final String TABLE_PREF = "pj";
	/**
	 * Evaluates to "all_projects". It is the view used when a query's selection mentions
	 * COLUMN_WITH_ALL.
	 */
	public static final String VIEW_ALL = "all_" + TABLE_NAME;
	
	public static final String COLUMN_NAME = TABLE_PREF + "_name";
	public static final String COLUMN_COMMENT = TABLE_PREF + "_comment";
	public static final String COLUMN_ADDRESS = TABLE_PREF + "_address";
	public static final String COLUMN_GPS_COORDINATES = TABLE_PREF + "_gps";
	public static final String COLUMN_WLAN_SSID = TABLE_PREF + "_wlan_ssid";
	public static final String COLUMN_IS_USER_DEFINIED = TABLE_PREF + "_is_user_definied";
	public static final String COLUMN_IS_ACTIVE = TABLE_PREF + "_is_active";
	/**
	 * Present only in the all_projects view, where it is 1 on every row. It is absent from
	 * COLUMN_ALL, so cpCheckColumnsAllowed rejects any set containing it.
	 */
	public static final String COLUMN_WITH_ALL = TABLE_PREF + "_all";
	
	public static final String[] COLUMN_ALL = { 
			BaseColumns._ID, 
			COLUMN_NAME,
			COLUMN_COMMENT,
			COLUMN_ADDRESS,
			COLUMN_GPS_COORDINATES,
			COLUMN_WLAN_SSID,
			COLUMN_IS_USER_DEFINIED,
			COLUMN_IS_ACTIVE
		};
	
	/**
	 * Refers to the same array as COLUMN_ALL.
	 */
	public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;
	
	public static final HashSet<String> COLUMNS_ALLOWED;
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;
	
	static {
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
		// Both fields are one set object, so isColumnsCondition makes no difference for this
		// table.
		COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	}
	
	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	private static final String _DDL_DROP_ALL_VIEW = "DROP VIEW IF EXISTS " + VIEW_ALL;
	/**
	 * Project names must be unique and non-null. Rows default to user-defined and active.
	 */
	private static final String _DDL_CREATE_TABLE = 
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
			BaseColumns._ID 			+ " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			COLUMN_NAME 				+ " TEXT NOT NULL UNIQUE, " +
			COLUMN_COMMENT 				+ " TEXT, " +
			COLUMN_ADDRESS 				+ " TEXT, " +
			COLUMN_GPS_COORDINATES 		+ " TEXT, " +
			COLUMN_WLAN_SSID 			+ " TEXT, " +
			COLUMN_IS_USER_DEFINIED 	+ " INTEGER NOT NULL DEFAULT 1, " +
			COLUMN_IS_ACTIVE 			+ " INTEGER NOT NULL DEFAULT 1)";
	// Adds a pseudo entry (id -100) standing for all projects
	private static final String _DDL_CREATE_ALL_VIEW = 
			"CREATE VIEW IF NOT EXISTS " + VIEW_ALL + " AS " +
			"SELECT " +
			"-100  AS " + BaseColumns._ID + "," +
			"'" + TABLE_PREF + "_default_all_name' AS " + COLUMN_NAME + "," +
			"'" + TABLE_PREF + "_default_all_coment' AS " + COLUMN_COMMENT + "," +
			"null AS " + COLUMN_ADDRESS + "," +                     
			"null AS " + COLUMN_GPS_COORDINATES + "," +           
			"null AS " + COLUMN_WLAN_SSID + "," +                    
			"0 AS " + COLUMN_IS_USER_DEFINIED + "," +              
			"1 AS " + COLUMN_IS_ACTIVE + "," +     
			"1 AS " + COLUMN_WITH_ALL + " " +
			"UNION SELECT *, 1 AS " + COLUMN_WITH_ALL + " FROM " + TABLE_NAME;
	/**
	 * Values are positional, in the column order of the CREATE TABLE. The seed row gets id 1,
	 * user-defined 0 and active 1. Because of the 0, cpDelete never removes it and cpUpdate never
	 * changes its name or comment.
	 */
	private static final String _INSERT_INIT_DATA =
			"INSERT INTO " + TABLE_NAME + " VALUES " +
			"(" +
			"1, " +
			"'" + TABLE_PREF + "_default_name" + "', " +
			"'" + TABLE_PREF + "_default_comment" + "', " +
			"null, " +                     
			"null, " +           
			"null, " +                    
			"0, " +              
			"1" +              
			")";
	
	/**
	 * Creates the table, then the view, then the seed row. The seed insert uses the fixed key 1,
	 * so that id must not already be taken.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_DDL_CREATE_ALL_VIEW);
		db.execSQL(_INSERT_INIT_DATA);
	}
    /**
     * Ignores both version numbers. It drops the view before the table, then recreates both and
     * the seed row, so all other projects are discarded.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
    	db.execSQL(_DDL_DROP_ALL_VIEW);
		db.execSQL(_DDL_DROP_TABLE);
		createTable(db);
	}
	
	public ProjectTable(Context context) {
		super(context);
	}
	
	/**
	 * Deletes only rows with pj_is_user_definied = 1 and returns db.delete's count. The active
	 * codes are rejected. The caller's selection is wrapped in parentheses so an OR inside it
	 * stays under the restriction. For example, "pj_name = ? OR pj_comment = ?" becomes
	 * "pj_is_user_definied = 1 AND (pj_name = ? OR pj_comment = ?)".
	 */
	public int cpDelete(SQLiteDatabase db, String lastPath, int uriId, Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		switch (uriId) {
			case ACTIVE_ITEM_ID:
			case ACTIVE_ITEMS:
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
            case ITEM_ID:
              if (TextUtils.isEmpty(selection)) {
                selection = COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + lastPath;
                rowsDeleted = db.delete(TABLE_NAME, selection, null);
              } else {
                selection = COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + lastPath + " AND (" + selection + ")";
                rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
              }
              break;
            case ITEMS:
              // With no selection, every user-defined project is deleted and built-in rows stay.
              if (TextUtils.isEmpty(selection)) {
                selection = COLUMN_IS_USER_DEFINIED + " = 1";
                rowsDeleted = db.delete(TABLE_NAME, selection, null);
              } else {
                selection = COLUMN_IS_USER_DEFINIED + " = 1 AND (" + selection + ")";
                rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
              }
              break;
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);	
		}
		
		return rowsDeleted;
	}

	/**
	 * Inserts a user-defined project and returns its URI, or null when db.insert fails. For
	 * example, a duplicate pj_name violates UNIQUE and yields -1. The caller's ContentValues is
	 * modified, since _ID is removed and the flag is added.
	 */
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		Uri returnValue = null;
		long id = 0;
		values.remove(BaseColumns._ID);

		switch (uriId) {
			case ACTIVE_ITEMS:
				// Falls through to ITEMS after forcing the row active.
				values.put(COLUMN_IS_ACTIVE, 1);
			case ITEMS:
				break;
			case ACTIVE_ITEM_ID:
			case ITEM_ID:
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);
		}
		
		if (values.containsKey(BaseColumns._ID)) {
			values.remove(BaseColumns._ID);
		}
		
		// Overwrites any caller-supplied flag, so every inserted project can later be deleted and
		// renamed.
		values.put(COLUMN_IS_USER_DEFINIED, 1);
		
		id = db.insert(TABLE_NAME, null, values);
		
		if (id > 0) {
			returnValue = Uri.withAppendedPath(uri, String.valueOf(id));
		}
		
		return returnValue;
	}

	/**
	 * Unlike the pause table, ACTIVE_ITEMS breaks right after its filter, and ACTIVE_ITEM_ID
	 * builds its full clause in one appendWhere.
	 */
	public Cursor cpQuery (SQLiteDatabase db, int uriId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		switch (uriId) {	
			case ACTIVE_ITEMS:
				queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1");
				break;
			case ITEMS:
				break;
			case ACTIVE_ITEM_ID:
              queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID + "=" + uri.getLastPathSegment());
              break;
			case ITEM_ID:
				// Adding the ID to the original query
				queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);
		}
		
		// Does a plain substring test on the selection text. For example, "pj_all = 1" switches to
		// all_projects, which returns every project plus the pseudo row with id -100. That row
		// also passes the active filter, because its pj_is_active is 1.
		if (!TextUtils.isEmpty(selection) && selection.contains(COLUMN_WITH_ALL)) {
			queryBuilder.setTables(VIEW_ALL);
		}
		else {
			queryBuilder.setTables(SELECT_VIEW_NAME);
		}
		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Strips _ID and the user-defined flag, so neither can change through updates. It then updates
	 * in two passes and returns the summed count. The first pass applies all values to
	 * user-defined rows. The second drops name and comment and applies what remains to built-in
	 * rows. For example, {pj_name, pj_is_active} renames and activates user-defined rows but only
	 * activates the seed row. The caller's ContentValues loses those entries.
	 */
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		values.remove(BaseColumns._ID);
		values.remove(COLUMN_IS_USER_DEFINIED);
		
		if (values.size() > 0) {
			// Read for every code, but only the by-id branches use it.
			String id = uri.getLastPathSegment();

			switch (uriId) {
				case ACTIVE_ITEMS:
					if (TextUtils.isEmpty(selection)) {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1", null);
					}
					else {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND (" + selection + ")", selectionArgs);
					}
					// The removal is skipped in effect when only name or comment were given,
					// because the size check then stops the second pass.
					values.remove(COLUMN_NAME);
					values.remove(COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection)) {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0", null);
						}
						else {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND (" + selection + ")", selectionArgs);
						}
					}	
					
					break;
					
				// With no selection, the first pass covers every user-defined row and the second
				// every built-in row.
				case ITEMS:
					if (TextUtils.isEmpty(selection)) {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 1", null);
					}
					else {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 1 AND (" + selection + ")", selectionArgs);
					}
					values.remove(COLUMN_NAME);
					values.remove(COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection)) {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 0", null);
						}
						else {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 0 AND (" + selection + ")", selectionArgs);
						}
					}					
					break;
					
				// Both passes keep the id and active filter. So at most one row changes, whichever
				// flag it has.
				case ACTIVE_ITEM_ID:
					if (TextUtils.isEmpty(selection)) {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + id, null);
					}
					else {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					}
					values.remove(COLUMN_NAME);
					values.remove(COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection)) {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=" + id, null);
						}
						else {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
						}
					}
					break;
				// For example, id "1" (the seed row) fails the first pass's user-defined filter.
				// It then receives only the non-name, non-comment values in the second pass.
				case ITEM_ID:
					if (TextUtils.isEmpty(selection)) {
						rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + id, null);
					}
					else {
					  rowsUpdated = db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					}
					values.remove(COLUMN_NAME);
					values.remove(COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection)) {
							rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=" + id, null);
						}
						else {
						  rowsUpdated += db.update(TABLE_NAME, values, COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
						}							
					}
					break;
				default:
					// This message is a fixed English string rather than a localized resource.
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		return rowsUpdated;
	}
	
	/**
	 * Does nothing for a null or empty set. Otherwise, for the four known codes, every name must
	 * be a table column. An unknown code throws only when columns is non-empty.
	 */
	public void cpCheckColumnsAllowed(int uriId, Set<String> columns, boolean isColumnsCondition) {
		if (columns != null && columns.size() > 0) {
			HashSet<String> compareColumns = null;
			
			if (isColumnsCondition) {
				compareColumns = COLUMNS_ALLOWED_SELECT;
			}
			else {
				compareColumns = COLUMNS_ALLOWED;
			}
			
			switch (uriId) {
				case ACTIVE_ITEM_ID:
				case ACTIVE_ITEMS:
				case ITEM_ID:
				case ITEMS:	
					if (!compareColumns.containsAll(columns)) {
			            throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));	
					}
					break;
				
				default:
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}	
		}
	}
}
