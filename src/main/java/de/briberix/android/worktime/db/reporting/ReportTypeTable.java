/*
 * Declares the report_type table's schema, its seed rows and its content-provider handlers.
 * createTable creates the table and inserts three rows with the fixed ids 1, 2 and 3. updateTable
 * drops and recreates the table, so any other rows are lost on upgrade. Through the provider the
 * table is read-only: insert, update and delete throw. Queries accept only the list and
 * single-item URI ids, and requested columns must be among COLUMN_ALL.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.TableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReportTypeTable extends TableBase {

	public static final String BASE_PATH = "report_types";
	/**
	 * URI match ids; cpCheckColumnsAllowed accepts all four, while cpQuery handles only ITEM_ID
	 * and ITEMS.
	 */
	public static final int ACTIVE_ITEM_ID = 5026;
	public static final int ACTIVE_ITEMS = 5024;
	public static final int ITEM_ID = 5022;
	public static final int ITEMS = 5020;
	public static final String COLUMN_COMMENT = "rt_comment";
	public static final String COLUMN_NAME = "rt_name";
	public static final String COLUMN_SQL = "rt_sql";
	public static final String TABLE_NAME = "report_type";
	public static final String TABLE_PREF = "rt";
	/**
	 * The name must be unique and the SQL text is required; the comment may be null.
	 */
	private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_NAME + " TEXT NOT NULL," + COLUMN_COMMENT + " TEXT," + COLUMN_SQL + " TEXT NOT NULL,UNIQUE(" + COLUMN_NAME + "))";
	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * Values are inserted by position as _id, name, comment and sql, matching the column order of
	 * the create statement.
	 */
	private static final String _INSERT_INIT_DATA_DISTINCT_SELECT = "INSERT INTO " + TABLE_NAME + " VALUES (2, 'rt_distinct_select_name', 'rt_distinct_select_comment', 'SELECT DISTINCT ?');";
	private static final String _INSERT_INIT_DATA_SELECT = "INSERT INTO " + TABLE_NAME + " VALUES (1, 'rt_select_name', 'rt_select_comment', 'SELECT ?');";
	private static final String _INSERT_INIT_DATA_SINGLE = "INSERT INTO " + TABLE_NAME + " VALUES (3, 'rt_single_name', 'rt_single_comment', 'SELECT ?');";
	public static final int _TABLE_ID = 5020;

	public static final String[] COLUMN_ALL = { "_id", COLUMN_NAME, COLUMN_COMMENT, COLUMN_SQL };

	/**
	 * Filled from COLUMN_ALL in the static block; any requested column outside it is rejected.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();

	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	public ReportTypeTable(Context context) {
		super(context);
	}

	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_INSERT_INIT_DATA_SELECT);
		db.execSQL(_INSERT_INIT_DATA_DISTINCT_SELECT);
		db.execSQL(_INSERT_INIT_DATA_SINGLE);
	}

	/**
	 * Ignores both version numbers and always rebuilds the table, including its seed rows.
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(_DDL_DROP_TABLE);
		createTable(db);
	}

	/**
	 * The provider cannot change this table; each write method throws with a localized message.
	 */
	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriId, Uri uri, String where, String[] whereArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri, String[] columns, String where, String[] whereArgs, String sorting) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		// ITEM_ID falls through to ITEMS after restricting to the id in the URI's last segment,
		// escaped as a string literal; for example, a URI ending in 2 adds _id='2'. ITEMS returns
		// rows filtered only by the caller's where clause.
		switch (uriId) {
			case ITEM_ID:
				queryBuilder.appendWhere("_id" + "=");
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
			case ITEMS:
				break;
			default:
				// ACTIVE_ITEM_ID and ACTIVE_ITEMS also end up here.
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		queryBuilder.setTables(TABLE_NAME);
		return queryBuilder.query(db, columns, where, whereArgs, null, null, sorting);
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String where, String[] whereArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int uriId, Set<String> selectedColumns, boolean isSelect) {
		// A null or empty selection skips the check; the query builder then returns all columns.
		if (selectedColumns != null && selectedColumns.size() > 0) {
			Set<String> compareColumns = COLUMNS_ALLOWED;
			// All four URI ids use the same column set; any other id is rejected as an illegal
			// URI.
			switch (uriId) {
				case ACTIVE_ITEM_ID:
				case ACTIVE_ITEMS:
				case ITEM_ID:
				case ITEMS:
					if (!compareColumns.containsAll(selectedColumns)) {
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					}
					break;
				default:
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}
}
