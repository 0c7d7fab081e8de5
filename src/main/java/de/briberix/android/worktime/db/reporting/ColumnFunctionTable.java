/*
 * Defines the SQLite table of reporting column functions: its DDL, four seeded rows, and the names
 * and matcher codes that other code uses to reach it. createTable builds the table and then
 * inserts the seed rows, and updateTable drops the table and rebuilds it through createTable, so
 * rows added after seeding are gone after an upgrade. Every content-provider hook of the class
 * throws UnsupportedOperationException, so no query, insert, update, delete or column check can go
 * through this class.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.TableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Column function definition can be user defined for custom column selection and manipulation in reporting views.
 * Some default functions are predefined.<p>
 * Possible functions are e.g.:<br>
 * - SUM(X)<br>
 * - COUNT(X)<br>
 * - MAX(X)<br>
 * - MIN(X)<p>
 * The name ({@link #COLUMN_NAME}) of an function must exist once.
 *
 */
public class ColumnFunctionTable extends TableBase {

	/**
	 * UNIQUE on the name column makes a second row with an existing name fail with a constraint
	 * error, and AUTOINCREMENT keeps the ids of deleted rows from being reused.
	 */
	private static final String _DDL_CREATE_TABLE =
			"CREATE TABLE " + ColumnFunctionTable.TABLE_NAME + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ColumnFunctionTable.COLUMN_NAME + " TEXT NOT NULL,"
					+ ColumnFunctionTable.COLUMN_COMMENT + " TEXT,"
					+ ColumnFunctionTable.COLUMN_SQL + " TEXT NOT NULL,"
					+ "UNIQUE(" + ColumnFunctionTable.COLUMN_NAME + ")"
					+ ")";

	/**
	 * IF EXISTS lets updateTable run even when the table was never created.
	 */
	private static final String _DDL_DROP_TABLE =
			"DROP TABLE IF EXISTS " + ColumnFunctionTable.TABLE_NAME;

	// Init data for table
	private static final String _INSERT_INIT_DATA_MIN =
			"INSERT INTO " + ColumnFunctionTable.TABLE_NAME + " VALUES (1, 'cf_min_name', 'cf_min_comment', 'MIN(?)');";
	/**
	 * Each seed row gives all four columns by position, in DDL order (_id, name, comment, sql),
	 * with a fixed id from 1 to 4. The ? in stored text such as MAX(?) lies inside a quoted
	 * literal, so it is saved as plain text and is not a bound parameter of this INSERT.
	 */
	private static final String _INSERT_INIT_DATA_MAX =
			"INSERT INTO " + ColumnFunctionTable.TABLE_NAME + " VALUES (2, 'cf_max_name', 'cf_max_comment', 'MAX(?)');";
	private static final String _INSERT_INIT_DATA_COUNT =
			"INSERT INTO " + ColumnFunctionTable.TABLE_NAME + " VALUES (3, 'cf_count_name', 'cf_count_comment', 'COUNT(?)');";
	private static final String _INSERT_INIT_DATA_SUM =
			"INSERT INTO " + ColumnFunctionTable.TABLE_NAME + " VALUES (4, 'cf_sum_name', 'cf_sum_comment', 'SUM(?)');";


	// Unique ID's for UriMatcher
	public static final int ITEMS = 5010;
	public static final int ITEM_ID = 5012;
	public static final int ACTIVE_ITEMS = 5014;
	/**
	 * Evaluates to 5016, two above ACTIVE_ITEMS, which keeps the step of two between this table's
	 * matcher codes.
	 */
	public static final int ACTIVE_ITEM_ID = (5000 + 10 + 6);

	// Table information
	public static final int _TABLE_ID = ITEMS;
	public static final String TABLE_PREF = "cf";
	public static final String TABLE_NAME = "column_function";

	// Columns
	public static final String COLUMN_COMMENT = TABLE_PREF + "_comment";
	public static final String COLUMN_NAME = TABLE_PREF + "_name";
	public static final String COLUMN_SQL = TABLE_PREF + "_sql";

	/**
	 * Same order as the DDL; COLUMNS_ALLOWED is filled from this array.
	 */
	public static final String[] COLUMN_ALL = {
			BaseColumns._ID,
			COLUMN_NAME,
			COLUMN_COMMENT,
			COLUMN_SQL
	};

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<>();

	static {
		// Static initialisers run in text order, so COLUMN_ALL is already set when this runs once
		// at class load.
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	// URI info
	public static final String BASE_PATH = "column_functions";

	public ColumnFunctionTable(Context context) {
		super(context);
	}

	/**
	 * Needs a database without this table: the CREATE has no IF NOT EXISTS, and repeated seed
	 * inserts would clash with the fixed ids and unique names.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(_DDL_CREATE_TABLE);
		database.execSQL(_INSERT_INIT_DATA_MIN);
		database.execSQL(_INSERT_INIT_DATA_MAX);
		database.execSQL(_INSERT_INIT_DATA_COUNT);
		database.execSQL(_INSERT_INIT_DATA_SUM);
	}

	/**
	 * oldVersion and newVersion are not read; every upgrade drops the table with all its data and
	 * reseeds the four default functions.
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL(_DDL_DROP_TABLE);
		createTable(database);
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriType, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Each cp method here throws with a localized message taken from the inherited CONTEXT.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> selectedColumns, boolean isInSelection) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
}
