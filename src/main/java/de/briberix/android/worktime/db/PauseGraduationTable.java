/*
 * Maps the pause_graduation table to content-provider operations. Each row links to a project
 * through a foreign key, and deleting that project deletes the row. Writes go to the table itself.
 * Reads go through a view that left-joins projects, so each row also carries the project's name
 * and comment. Each operation switches on the URI code. The active codes add a "pg_active = 1"
 * condition, and the by-id codes add an "_id=" condition built from the last path segment. Any
 * other code throws IllegalArgumentException.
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

public class PauseGraduationTable extends TableBase {
	/**
	 * Gives the URI codes ITEMS 30, ITEM_ID 32, ACTIVE_ITEMS 34 and ACTIVE_ITEM_ID 36.
	 */
	public static final int _TABLE_ID = 30;
	public static final int ITEMS = _TABLE_ID + _ITEMS_OFFSET;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;
	
	public static final String BASE_PATH = "pause_graduations";
	public static final String TABLE_NAME = "pause_graduation";
	/**
	 * Evaluates to "view_pause_graduation". It is the source for every cpQuery.
	 */
	public static final String SELECT_VIEW_NAME = "view_" + TABLE_NAME;
	public static final String TABLE_PREF = "pg";
	
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_START = TABLE_PREF + "_start";
	public static final String COLUMN_END = TABLE_PREF + "_end";
	public static final String COLUMN_DURATION = TABLE_PREF + "_duartion";
	public static final String COLUMN_IS_ACTIVE = TABLE_PREF + "_active";
	
	/**
	 * These two columns exist only in the view. They are aliased there from the project table's
	 * name and comment columns.
	 */
	public static final String COLUMN_SELECT_PROJECT_NAME = "pj_name";
	public static final String COLUMN_SELECT_PROJECT_COMMENT = "pj_comment";
	
	/**
	 * Lists the real table columns. It feeds COLUMNS_ALLOWED.
	 */
	public static final String[] COLUMN_ALL = {
			BaseColumns._ID,
			COLUMN_PROJECT_ID,
			COLUMN_START,
			COLUMN_END,
			COLUMN_DURATION,
			COLUMN_IS_ACTIVE
		};
	
	/**
	 * Lists the table columns plus the two joined project columns. It feeds
	 * COLUMNS_ALLOWED_SELECT.
	 */
	public static final String[] COLUMN_ALL_SELECT = {
			BaseColumns._ID,
			COLUMN_PROJECT_ID,
			COLUMN_START,
			COLUMN_END,
			COLUMN_DURATION,
			COLUMN_IS_ACTIVE,
			COLUMN_SELECT_PROJECT_NAME,
			COLUMN_SELECT_PROJECT_COMMENT
		};
	
	/**
	 * Used by cpCheckColumnsAllowed when isColumnsCondition is false.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED;

	/**
	 * Used by cpCheckColumnsAllowed when isColumnsCondition is true, so pj_name and pj_comment are
	 * also accepted.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;
	static {
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
		COLUMNS_ALLOWED_SELECT = new HashSet<String>();
		COLUMNS_ALLOWED_SELECT.addAll(Arrays.asList(COLUMN_ALL_SELECT));
	};
	
	
	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	private static final String _DDL_DROP_SELECT_VIEW = "DROP VIEW IF EXISTS " + SELECT_VIEW_NAME;
	// pause_graduation (_id INTEGER PRIMARY KEY AUTOINCREMENT, pj_id INTEGER, pg_start INTEGER NOT NULL DEFAULT 0, pg_end INTEGER NOT NULL, pg_duartion INTEGER NOT NULL, pg_active INTEGER NOT NULL DEFAULT 1, CONSTRAINT pj_pg FOREIGN KEY (pj_id) REFERENCES projects (_id) ON DELETE CASCADE)
	private static final String _DDL_CREATE_TABLE = 
			"CREATE TABLE " + TABLE_NAME + " (" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + 
			COLUMN_PROJECT_ID + " INTEGER, " +
			COLUMN_START + " INTEGER NOT NULL DEFAULT 0, " +
			COLUMN_END + " INTEGER NOT NULL, " + 
			COLUMN_DURATION + " INTEGER NOT NULL, " +
			COLUMN_IS_ACTIVE + " INTEGER NOT NULL DEFAULT 1, " +
			"CONSTRAINT pj_pg FOREIGN KEY (" + COLUMN_PROJECT_ID + ") REFERENCES " + ProjectTable.TABLE_NAME + " (" + BaseColumns._ID + ") ON DELETE CASCADE" +
			")";
	// view_pause_graduation AS SELECT pg.*,pj.pj_name AS pj_name,pj.pj_comment AS pj_comment FROM pause_graduation pg LEFT OUTER JOIN projects pj ON pj._id = pg.pj_id
	private static final String _DDL_CREATE_SELECT_VIEW = 
			"CREATE VIEW IF NOT EXISTS " + SELECT_VIEW_NAME + " AS " + 
			"SELECT " + 
			TABLE_PREF + "." + "*," + 
			ProjectTable.TABLE_PREF + "." + ProjectTable.COLUMN_NAME + " AS " + COLUMN_SELECT_PROJECT_NAME + "," + 
			ProjectTable.TABLE_PREF + "." + ProjectTable.COLUMN_COMMENT + " AS " + COLUMN_SELECT_PROJECT_COMMENT + " " +
			"FROM " + TABLE_NAME + " " + 
			TABLE_PREF + " " +
			"LEFT OUTER JOIN " + ProjectTable.TABLE_NAME + " " + 
			ProjectTable.TABLE_PREF + " " +
			"ON " + 
			ProjectTable.TABLE_PREF + "." + BaseColumns._ID + 
			" = " +
			TABLE_PREF + "." + COLUMN_PROJECT_ID;

	/**
	 * Runs the table DDL and then the view DDL. The view selects from pause_graduation and
	 * projects.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_DDL_CREATE_SELECT_VIEW);
	}
	/**
	 * Ignores both version numbers. It drops the view before the table it reads from, then
	 * recreates both, so all stored rows are discarded.
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(_DDL_DROP_SELECT_VIEW);
		db.execSQL(_DDL_DROP_TABLE);
		createTable(db);
	}
	
	public PauseGraduationTable(Context context) {
		super(context);
	}

	/**
	 * Builds a WHERE clause from the code and passes it to db.delete on the table. It returns the
	 * row count from db.delete. With an empty selection, selectionArgs is passed as null, because
	 * the built clause has no placeholders. lastPath is inserted as text into the clause.
	 */
	public int cpDelete(SQLiteDatabase db, String lastPath, int uriId, Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = 0;
		switch (uriId) {
			case ACTIVE_ITEMS:
				// For example, selection "pg_start > ?" becomes "pg_active = 1 AND pg_start > ?".
				if (TextUtils.isEmpty(selection)) {
					selection = COLUMN_IS_ACTIVE + " = 1";
					rowsDeleted = db.delete(TABLE_NAME, selection, null);
				}
				else {
					selection = COLUMN_IS_ACTIVE + " = 1 AND " + selection;
					rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
				}	
				break;
			case ITEMS:
				// Passes the caller's selection unchanged. A null selection deletes every row.
				rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
				break;
			case ACTIVE_ITEM_ID:
			    if (TextUtils.isEmpty(selection)) {
			      // With lastPath "5", the clause is "pg_active = 1 AND _id=5".
			      selection = COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID + "=" + lastPath;
			      rowsDeleted = db.delete(TABLE_NAME, selection, null);
			    } else {
			      selection = COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID + "=" + lastPath + " AND " + selection;
			      rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
			    }
			    break;
			case ITEM_ID:
			    if (TextUtils.isEmpty(selection)) {
			      selection = BaseColumns._ID + "=" + lastPath;
			      rowsDeleted = db.delete(TABLE_NAME, selection, null);
			    } else {
			      selection = BaseColumns._ID + "=" + lastPath + " AND " + selection;
			      rowsDeleted = db.delete(TABLE_NAME, selection, selectionArgs);
			    }
			    break;
			default:
				// The localized message has the full URI appended.
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);	
		}
		
		return rowsDeleted;
	}

	/**
	 * Removes _ID from the caller's ContentValues, which changes that object, so AUTOINCREMENT
	 * assigns the key. Only the two list codes are accepted. ACTIVE_ITEMS forces pg_active to 1
	 * and then falls through to ITEMS.
	 */
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		long id = 0;
		values.remove(BaseColumns._ID);
		
		switch (uriId) {
			case ACTIVE_ITEMS:
				values.put(COLUMN_IS_ACTIVE, 1);
			case ITEMS:
				break;
			case ACTIVE_ITEM_ID:
			case ITEM_ID:
				// Inserting at a specific id is rejected for both by-id codes.
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);
		}
		
		id = db.insert(TABLE_NAME, null, values);
		
		// db.insert returns -1 on failure, which yields null. For id 7 on ".../pause_graduations",
		// the result is ".../pause_graduations/7".
		return id > 0 ? Uri.withAppendedPath(uri, String.valueOf(id)) : null;
	}

	/**
	 * Builds the restriction with appendWhere. SQLiteQueryBuilder then ANDs it with the caller's
	 * selection, and the query reads from the view.
	 */
	public Cursor cpQuery (SQLiteDatabase db, int uriId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		
		switch (uriId) {		
			case ACTIVE_ITEMS:
				// Falls through to ITEMS, which only breaks, so just the active filter is added.
				queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1");
			case ITEMS:
				break;
			case ACTIVE_ITEM_ID:
				// Leaves a trailing "AND " and falls through into ITEM_ID. For segment "5", the
				// combined clause is "pg_active = 1 AND _id=5".
				queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1 AND ");
			case ITEM_ID:
				// Adding the ID to the original query
				queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
				break;
				
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);
		}
		
		// Using the view means projections may include pj_name and pj_comment.
		queryBuilder.setTables(SELECT_VIEW_NAME);
		
		return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	/**
	 * Updates the table with the caller's values, minus _ID, and returns the affected row count.
	 * If nothing is left after removing _ID, it returns 0 without touching the database. It
	 * follows the same clause-building rules as cpDelete.
	 */
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = 0;
		values.remove(BaseColumns._ID);

		if (values.size() > 0) {
			// Read for every code, but only the two by-id branches use it.
			String id = uri.getLastPathSegment();
			
			switch (uriId) {
				case ACTIVE_ITEMS:
					if (TextUtils.isEmpty(selection)) {
						selection = COLUMN_IS_ACTIVE + " = 1";
						rowsUpdated = db.update(TABLE_NAME, values, selection, null);
					}
					else {
						selection = COLUMN_IS_ACTIVE + " = 1 AND " + selection;
						rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
					}
					break;
				case ITEMS:
					// With no selection, this updates every row.
					rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
					break;
				case ACTIVE_ITEM_ID:
					if (TextUtils.isEmpty(selection)) {
						selection = COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID + "=" + id;
						rowsUpdated = db.update(TABLE_NAME, values, selection, null);
					}
					else {
						// For example, id "3" with selection "pj_id = ?" gives "pg_active = 1 AND
						// _id=3 AND pj_id = ?".
						selection = COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID + "=" + id + " AND " + selection;
						rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
					}
					break;
				case ITEM_ID:
					if (TextUtils.isEmpty(selection)) {
						selection = BaseColumns._ID + "=" + id;
						rowsUpdated = db.update(TABLE_NAME, values, selection, null);
					}
					else {
					    selection = BaseColumns._ID + "=" + id + " AND " + selection;
					    rowsUpdated = db.update(TABLE_NAME, values, selection, selectionArgs);
					}
					break;				
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		
		return rowsUpdated;
	}
	
	/**
	 * Does nothing for a null or empty set. Otherwise every name must be in the chosen allowed
	 * set. For example, {pg_start, pj_name} passes when isColumnsCondition is true but throws when
	 * it is false. An unknown code throws only when columns is non-empty.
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
