/*
 * Defines the where_condition table, a catalogue of SQL comparison fragments, each with a unique
 * name and an optional comment, and seeds eleven of them. The static createTable builds and fills
 * the table, and updateTable drops and rebuilds it, which discards any rows added later. Each
 * fragment is operator text that uses SQLite numbered parameters, from none (IS NULL) up to two
 * (BETWEEN ?1 AND ?2). Every content-provider hook inherited from TableBase throws
 * UnsupportedOperationException.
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

public class WhereConditionTable extends TableBase {
	////////////////////////////////////////////////////////
	// TABLE DEFININTION
	////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "where_condition";

	public static final String BASE_PATH = "where_conditions";

	/**
	 * Same prefix as the column names and the seeded name and comment texts.
	 */
	public static final String TABLE_PREF = "wc";

	/**
	 * Covered by the UNIQUE constraint, so a second row with an existing name fails.
	 */
	public static final String COLUMN_NAME = "wc_name";
	public static final String COLUMN_COMMENT = "wc_comment";
	/**
	 * Holds the operator text. Its ?1 and ?2 are SQLite numbered parameters, bound by number, so
	 * one bound value fills every occurrence of the same ?1.
	 */
	public static final String COLUMN_SQL = "wc_sql";

	/**
	 * The seeds insert by position, so the column order _id, name, comment, sql must stay as it
	 * is.
	 */
	private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_NAME + " TEXT NOT NULL," + COLUMN_COMMENT + " TEXT," + COLUMN_SQL + " TEXT NOT NULL" + ",UNIQUE(" + COLUMN_NAME + ")" + ")";

	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Names and comments are built from TABLE_PREF, for example 'wc_is_null_name'. The two null
	 * tests take no parameter.
	 */
	private static final String _INSERT_INIT_DATA_IS_NULL = "INSERT INTO " + TABLE_NAME + " VALUES (1, '" + TABLE_PREF + "_is_null_name', '" + TABLE_PREF
			+ "_is_null_comment', 'IS NULL');";
	private static final String _INSERT_INIT_DATA_IS_NOT_NULL = "INSERT INTO " + TABLE_NAME + " VALUES (2, '" + TABLE_PREF + "_is_not_null_name', '"
			+ TABLE_PREF + "_is_not_null_comment', 'IS NOT NULL');";
	/**
	 * Single-value comparisons all use only ?1, for example '>=?1'.
	 */
	private static final String _INSERT_INIT_DATA_EQUAL = "INSERT INTO " + TABLE_NAME + " VALUES (3, '" + TABLE_PREF + "_equal_name', '" + TABLE_PREF
			+ "_equal_comment', '=?1');";
	private static final String _INSERT_INIT_DATA_NOT_EQUAL = "INSERT INTO " + TABLE_NAME + " VALUES (4, '" + TABLE_PREF + "_not_equal_name', '"
			+ TABLE_PREF + "_not_equal_comment', '<>?1');";
	private static final String _INSERT_INIT_DATA_GREATER = "INSERT INTO " + TABLE_NAME + " VALUES (5, '" + TABLE_PREF + "_greater_name', '" + TABLE_PREF
			+ "_greater_comment', '>?1');";
	private static final String _INSERT_INIT_DATA_LESS = "INSERT INTO " + TABLE_NAME + " VALUES (6, '" + TABLE_PREF + "_less_name', '" + TABLE_PREF
			+ "_less_comment', '<?1');";
	private static final String _INSERT_INIT_DATA_GREATER_EQUAL = "INSERT INTO " + TABLE_NAME + " VALUES (7, '" + TABLE_PREF + "_greater_equal_name', '"
			+ TABLE_PREF + "_greater_equal_comment', '>=?1');";
	private static final String _INSERT_INIT_DATA_LESS_EQUAL = "INSERT INTO " + TABLE_NAME + " VALUES (8, '" + TABLE_PREF + "_less_equal_name', '"
			+ TABLE_PREF + "_less_equal_comment', '<=?1');";
	/**
	 * The only seed with two parameters: ?1 is the lower bound and ?2 the upper bound, and SQLite
	 * includes both.
	 */
	private static final String _INSERT_INIT_DATA_BETWEEN = "INSERT INTO " + TABLE_NAME + " VALUES (9, '" + TABLE_PREF + "_between_name', '" + TABLE_PREF
			+ "_between_comment', 'BETWEEN ?1 AND ?2');";
	/**
	 * Holds one parameter, so the list always has exactly one element; a comma-separated string
	 * bound to ?1 stays a single text value rather than several.
	 */
	private static final String _INSERT_INIT_DATA_IN = "INSERT INTO " + TABLE_NAME + " VALUES (10, '" + TABLE_PREF + "_in_name', '" + TABLE_PREF
			+ "_in_comment', 'IN (?1)');";
	private static final String _INSERT_INIT_DATA_NOT_IN = "INSERT INTO " + TABLE_NAME + " VALUES (11, '" + TABLE_PREF + "_not_in_name', '" + TABLE_PREF
			+ "_not_in_comment', 'NOT IN (?1)');";

	/**
	 * ITEMS equals _TABLE_ID, and the other codes step by 2 from it: 5030, 5032, 5034, 5036.
	 */
	public static final int _TABLE_ID = 5030;
	public static final int ITEMS = 5030;
	public static final int ITEM_ID = 5032;
	public static final int ACTIVE_ITEMS = 5034;
	public static final int ACTIVE_ITEM_ID = 5036;

	/**
	 * Listed in the same order as the DDL columns.
	 */
	public static final String[] COLUMN_ALL = { BaseColumns._ID, COLUMN_NAME, COLUMN_COMMENT, COLUMN_SQL };
	public static final HashSet<String> COLUMNS_ALLOWED;

	static {
		// Built once at class load from COLUMN_ALL, so adding a column to COLUMN_ALL also allows
		// it here.
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}
	////////////////////////////////////////////////////////
	// INIT / UPDATE METHODS
	////////////////////////////////////////////////////////
	public WhereConditionTable(Context ctx) {
		// The Context given here is used, through the inherited CONTEXT field, only to load
		// exception messages.
		super(ctx);
	}

	/**
	 * Creates the table.<br>
	 * executs '_DDL_CREATE_TABLE' and inserts initial data.
	 * 
	 * @param db
	 *          database to use
	 */
	public static void createTable(SQLiteDatabase db) {
		// create table
		db.execSQL(_DDL_CREATE_TABLE);
		// initial data
		db.execSQL(_INSERT_INIT_DATA_IS_NULL);
		// The explicit ids 1 to 11 give the seeded fragments the same ids on every createTable
		// run, and AUTOINCREMENT continues after the highest one.
		db.execSQL(_INSERT_INIT_DATA_IS_NOT_NULL);
		db.execSQL(_INSERT_INIT_DATA_EQUAL);
		db.execSQL(_INSERT_INIT_DATA_NOT_EQUAL);
		db.execSQL(_INSERT_INIT_DATA_GREATER);
		db.execSQL(_INSERT_INIT_DATA_LESS);
		db.execSQL(_INSERT_INIT_DATA_GREATER_EQUAL);
		db.execSQL(_INSERT_INIT_DATA_LESS_EQUAL);
		db.execSQL(_INSERT_INIT_DATA_BETWEEN);
		db.execSQL(_INSERT_INIT_DATA_IN);
		db.execSQL(_INSERT_INIT_DATA_NOT_IN);
	}

	/**
	 * Updates the database (changes the schema).<br>
	 * Drops the table and creates it new.<br>
	 * It deletes all data !!!
	 * 
	 * @param db
	 *          database to use
	 * @param oldVersion
	 *          old version
	 * @param newVersion
	 *          new version
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// drop the table
		db.execSQL(_DDL_DROP_TABLE);
		// recreate the table w/ initial data
		WhereConditionTable.createTable(db);
	}

	////////////////////////////////////////////////////////
	// CURSOR METHODS
	////////////////////////////////////////////////////////
	@Override
	public void cpCheckColumnsAllowed(int uriId, Set<String> columns, boolean isSelect) {
		// Rejects every column check, whatever the uri id or columns, even an empty set.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Delete, insert, query and update below all throw the same UnsupportedOperationException,
	 * whatever their arguments.
	 */
	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriId, Uri uri, String where, String[] whereParams) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri, String[] projection, String where, String[] whereParams, String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String where, String[] whereParams) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
}
