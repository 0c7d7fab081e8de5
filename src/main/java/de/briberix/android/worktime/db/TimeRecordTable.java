/*
 * Defines the time record table and its content-provider operations. The schema has one table with
 * foreign keys to projects and time types, plus a view that joins in the project and time type
 * names and comments. createTable and updateTable are static and run on a SQLiteDatabase passed in
 * by the caller. The cp* methods dispatch on a UriMatcher code: insert, update and delete write to
 * the table, query reads the view, and cpCheckColumnsAllowed checks requested columns against the
 * table or view column set. Error messages come from string resources through CONTEXT.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import de.briberix.android.worktime.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Tabelle time_record
 *
 */
public class TimeRecordTable extends TableBase {
	
	// table
	public static final String TABLE_NAME = "time_record";
	public static final String BASE_PATH = "time_records";
	public static final String TABLE_PREF = "tr";
	/**
	 * cpQuery reads this view, while insert, update and delete go to TABLE_NAME.
	 */
	public static final String SELECT_VIEW_NAME = "view_time_record";

	// table columns
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_TIME_TYPE_ID = "tt_id";
	public static final String COLUMN_START_TIME = "tr_start_time";
	/**
	 * End time is the only time column without NOT NULL, so a record can be stored with just a
	 * start time.
	 */
	public static final String COLUMN_END_TIME = "tr_end_time";
	public static final String COLUMN_PAUSE_DURATION = "tr_pause_duration";
	public static final String COLUMN_COMMENT = "tr_comment";
	// select view columns
	public static final String COLUMN_SELECT_PROJECT_NAME = "pj_name";
	public static final String COLUMN_SELECT_PROJECT_COMMENT = "pj_comment";
	public static final String COLUMN_SELECT_TIME_TYPE_NAME = "tt_name";
	public static final String COLUMN_SELECT_TIME_TYPE_COMMENT = "tt_comment";
	
	// all table columns
	public static final String[] COLUMN_ALL = {
			"_id",
			COLUMN_PROJECT_ID,
			COLUMN_TIME_TYPE_ID,
			COLUMN_START_TIME,
			COLUMN_END_TIME,
			COLUMN_PAUSE_DURATION,
			COLUMN_COMMENT
		};	
	
	// select columns
	public static final String[] COLUMN_ALL_SELECT = {
			"_id",
			COLUMN_PROJECT_ID,
			COLUMN_TIME_TYPE_ID,
			COLUMN_START_TIME,
			COLUMN_END_TIME,
			COLUMN_PAUSE_DURATION,
			COLUMN_COMMENT,
			COLUMN_SELECT_PROJECT_NAME,
			COLUMN_SELECT_PROJECT_COMMENT,
			COLUMN_SELECT_TIME_TYPE_NAME,
			COLUMN_SELECT_TIME_TYPE_COMMENT
		};
	
	// Used for UriMatcher
	public static final int ITEMS = 110;
	/**
	 * insert, update and delete throw UnsupportedOperationException for the two ACTIVE codes,
	 * while cpQuery falls through to its default branch and throws IllegalArgumentException.
	 */
	public static final int ITEM_ID = 112;
	public static final int ACTIVE_ITEMS = 114;
	public static final int ACTIVE_ITEM_ID = 116;
	/**
	 * Equals ITEMS, that is 110.
	 */
	public static final int _TABLE_ID = ITEMS;

	// DDLs
	private static final String _DDL_CREATE_TABLE = 
			"CREATE TABLE "+TABLE_NAME+" (" 
					+ "_id"					+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ COLUMN_PROJECT_ID		+ " INTEGER NOT NULL,"
					+ COLUMN_TIME_TYPE_ID 	+ " INTEGER NOT NULL,"
					+ COLUMN_START_TIME 	+ " TEXT NOT NULL,"
					+ COLUMN_END_TIME 		+ " TEXT,"
					+ COLUMN_PAUSE_DURATION + " INTEGER NOT NULL DEFAULT 0,"
					+ " "+ COLUMN_COMMENT 	+ " TEXT,"
					+ "CONSTRAINT tt_tr FOREIGN KEY (" + COLUMN_TIME_TYPE_ID + ") REFERENCES "
						+ "time_type (_id) ON DELETE CASCADE,"
					+ "CONSTRAINT pj_tr FOREIGN KEY (" + COLUMN_PROJECT_ID + ") REFERENCES "
						+ "projects (_id) ON DELETE CASCADE"
			+ ")";

	private static final String _DDL_DROP_TABLE = 
		"DROP TABLE IF EXISTS " + TABLE_NAME;
	
	/**
	 * Both joins are INNER, so a record whose project or time type row is missing does not appear
	 * in the view. tr.* supplies every table column, and the four aliases add the joined ones.
	 */
	private static final String _DDL_CREATE_SELECT_VIEW = 
			"CREATE VIEW IF NOT EXISTS "+SELECT_VIEW_NAME+" AS "
					+ "SELECT "
					+ TABLE_PREF+".*,"
					+ "pj.pj_name AS "+COLUMN_SELECT_PROJECT_NAME+","
					+ "pj.pj_comment AS "+COLUMN_SELECT_PROJECT_COMMENT+","
					+ "tt.tt_name AS "+COLUMN_SELECT_TIME_TYPE_NAME+","
					+ "tt.tt_comment AS "+COLUMN_SELECT_TIME_TYPE_COMMENT+" "
					+ "FROM "+TABLE_NAME+" "+TABLE_PREF+" "
					+ "INNER JOIN projects pj "
							+"ON pj._id = "+TABLE_PREF+"."+COLUMN_PROJECT_ID+" "
					+ "INNER JOIN time_type tt "
							+"ON tt._id = "+TABLE_PREF+"."+COLUMN_TIME_TYPE_ID
					;

	private static final String _DDL_DROP_SELECT_VIEW = 
			"DROP VIEW IF EXISTS "+SELECT_VIEW_NAME
			;
	
	/**
	 * Filled once in the static block below from COLUMN_ALL and COLUMN_ALL_SELECT, and used by
	 * cpCheckColumnsAllowed.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = new HashSet<String>();
	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
		COLUMNS_ALLOWED_SELECT.addAll(Arrays.asList(COLUMN_ALL_SELECT));
	}
	
	/**
	 * setup table
	 * @param db
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_DDL_CREATE_SELECT_VIEW);
	}

	/**
	 * update table
	 * @param db
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not consulted. Every upgrade drops the view and then the
		// table, losing all records, and then rebuilds both through createTable.
		db.execSQL(_DDL_DROP_SELECT_VIEW);
		db.execSQL(_DDL_DROP_TABLE);
		TimeRecordTable.createTable(db);
	}

	/**
	 * Construct
	 * @param context
	 */
	public TimeRecordTable(Context context) {
		super(context);
	}

	/**
	 * Unlike cpUpdate, the row id comes from the caller's id parameter rather than from the uri.
	 */
	public int cpDelete(SQLiteDatabase db, String id, int uriId, Uri uri,
			String selection, String[] selectionArgs) {
		int returnValue = 0;
		switch (uriId) {
			case ITEMS:
				returnValue = db.delete(TABLE_NAME, selection, selectionArgs);
				break;
			case ITEM_ID:
				if (TextUtils.isEmpty(selection)) {
					returnValue = db.delete(TABLE_NAME, "_id" + "=?", new String[] { id });
				} else {
					// With id "7", selection "pj_id=?" and args {"3"}, this deletes with "_id=?
					// AND pj_id=?" and {"7","3"}.
					returnValue = db.delete(TABLE_NAME, "_id" + "=? AND " + selection,
							prependArg(id, selectionArgs));
				}
				break;
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		return returnValue;
	}

	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		Uri returnValue = null;

		// Removing _id leaves key assignment to AUTOINCREMENT, so a caller cannot choose the key.
		values.remove("_id");

		long id = -1;
		switch (uriId) {
			case ITEMS:
				id = db.insert(TABLE_NAME, null, values);
				// db.insert returns -1 on failure, which leaves the result null. Id 12 on
				// .../time_records gives .../time_records/12.
				if (id > 0) {
					returnValue = Uri.withAppendedPath(uri, String.valueOf(id));
				}
				break;
			case ITEM_ID:
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		return returnValue;
	}

	public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriId) {
			case ITEMS:
				break;
			case ITEM_ID:
				// Adding the ID to the original query
				queryBuilder.appendWhere("_id" + "=");
				// The segment is added as an escaped SQL string literal, and the builder combines
				// this clause with any selection.
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
				break;
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		// Because queries read the view, projections may name the joined project and time type
		// columns.
		queryBuilder.setTables(SELECT_VIEW_NAME);
		
		return queryBuilder.query(db, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values,
			String selection, String[] selectionArgs) {
		int returnValue = 0;

		values.remove("_id");

		// If values held only _id, nothing is written and 0 is returned, even for an unknown
		// uriId.
		if (values.size() > 0) {
			String id = uri.getLastPathSegment();

			switch (uriId) {
				case ITEMS:
					returnValue = db.update(TABLE_NAME, values, selection, selectionArgs);
					break;
				case ITEM_ID:
					if (TextUtils.isEmpty(selection)) {
						returnValue = db.update(TABLE_NAME, values, "_id" + "=?",
								new String[] { id });
					} else {
						returnValue = db.update(TABLE_NAME, values, "_id" + "=?"
								+ " AND " + selection, prependArg(id, selectionArgs));
					}
					break;
				case ACTIVE_ITEM_ID:
				case ACTIVE_ITEMS:
					throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
				default:
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		return returnValue;
	}

	/**
	 * Puts arg first for the "_id=?" placeholder. With arg "5" and args {"a","b"}, the result is
	 * {"5","a","b"}, and null args give {"5"}.
	 */
	private static String[] prependArg(String arg, String[] args) {
		if (args == null) {
			return new String[] { arg };
		}
		String[] result = new String[args.length + 1];
		result[0] = arg;
		System.arraycopy(args, 0, result, 1, args.length);
		return result;
	}

	public void cpCheckColumnsAllowed(int uriId, Set<String> projection, boolean select) {
		// A null or empty projection skips both the column check and the URI check.
		if (projection != null && projection.size() > 0) {
			HashSet<String> compareColumns;
			// When select is true, the view's extra joined columns are allowed. Otherwise only the
			// table's own columns pass.
			if (select) {
				compareColumns = COLUMNS_ALLOWED_SELECT;
			} else {
				compareColumns = COLUMNS_ALLOWED;
			}
			switch (uriId) {
				case ITEMS:
				case ITEM_ID:
					if (!compareColumns.containsAll(projection)) {
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					}
					break;
				default:
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}		
	}
	
}
