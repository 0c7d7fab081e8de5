/*
 * Defines the template_report_sort table, where each row gives one report template a report column
 * to sort by, a sort position and an ascending flag. The class holds the DDL, the sixteen seed
 * rows and the URI match codes as constants. The static createTable builds the table and seeds it,
 * and updateTable drops and rebuilds it. Each row points at template_report and report_column, and
 * ON DELETE CASCADE removes it with either parent. All five content-provider hooks inherited from
 * TableBase throw UnsupportedOperationException.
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

public class TemplateReportSortTable extends TableBase {
	////////////////////////////////////////////////////////
	// TABLE DEFININTION
	////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "template_report_sort";

	public static final String BASE_PATH = "template_report_sorts";

	/**
	 * Same prefix as the order and asc column names below.
	 */
	public static final String TABLE_PREF = "trso";

	/**
	 * Foreign key to template_report._id; the row is deleted together with its template.
	 */
	public static final String COLUMN_TEMPLATE_REPORT_ID = "trp_id";
	/**
	 * Foreign key to report_column._id; the row is deleted together with that column.
	 */
	public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";
	/**
	 * Sort position within one template; the seed rows number a template's keys 1, 2, 3 in the
	 * order they are listed.
	 */
	public static final String COLUMN_ORDER = "trso_order";
	/**
	 * Stored as an integer; the column defaults to 1, but every seed row sets it to 0 explicitly.
	 */
	public static final String COLUMN_ASC = "trso_asc";

	/**
	 * The seed INSERTs below give no column list, so they rely on this column order: _id, template
	 * id, column id, order, asc. Reordering columns here without rewriting the seeds would put
	 * values into the wrong columns.
	 */
	private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_TEMPLATE_REPORT_ID + " INTEGER NOT NULL," + COLUMN_REPORT_COLUMN_ID
			+ " INTEGER NOT NULL," + COLUMN_ORDER + " INTEGER NOT NULL DEFAULT 0," + COLUMN_ASC + " INTEGER NOT NULL DEFAULT 1"
			+ ",CONSTRAINT fk_template_report_sort_template_report FOREIGN KEY (" + COLUMN_TEMPLATE_REPORT_ID + ") REFERENCES "
			+ TemplateReportTable.TABLE_NAME + " (" + BaseColumns._ID + ") ON DELETE CASCADE" + ",CONSTRAINT fk_template_report_sort_report_column FOREIGN KEY ("
			+ COLUMN_REPORT_COLUMN_ID + ") REFERENCES report_column (" + BaseColumns._ID + ") ON DELETE CASCADE" + ")";

	/**
	 * IF EXISTS lets updateTable run even when the table was never created.
	 */
	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Seed rows use explicit ids 1 to 16, so AUTOINCREMENT resumes after 16. For example, (1, 3,
	 * 4, 1, 0) gives template 3 report column 4 as its first sort key, with asc 0.
	 */
	private static final String _INSERT_INIT_DATA_3_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (1, 3, 4, 1,0);";
	private static final String _INSERT_INIT_DATA_3_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (2, 3, 6, 2,0);";
	private static final String _INSERT_INIT_DATA_3_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (3, 3, 8, 3,0);";
	private static final String _INSERT_INIT_DATA_4_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (4, 4, 4, 1,0);";
	private static final String _INSERT_INIT_DATA_4_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (5, 4, 6, 2,0);";
	private static final String _INSERT_INIT_DATA_4_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (6, 4, 8, 3,0);";
	/**
	 * Templates 5 and 6 sort by report columns 5 and 7, where templates 3, 4, 7 and 8 use 4 and 6.
	 */
	private static final String _INSERT_INIT_DATA_5_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (7, 5, 5, 1,0);";
	private static final String _INSERT_INIT_DATA_5_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (8, 5, 7, 2,0);";
	private static final String _INSERT_INIT_DATA_6_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (9, 6, 5, 1,0);";
	private static final String _INSERT_INIT_DATA_6_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (10, 6, 7, 2,0);";
	private static final String _INSERT_INIT_DATA_7_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (11, 7, 4, 1,0);";
	private static final String _INSERT_INIT_DATA_7_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (12, 7, 6, 2,0);";
	private static final String _INSERT_INIT_DATA_8_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (13, 8, 4, 1,0);";
	private static final String _INSERT_INIT_DATA_8_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (14, 8, 6, 2,0);";
	/**
	 * Templates 9 and 10 get a single sort key each.
	 */
	private static final String _INSERT_INIT_DATA_9_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (15, 9, 4, 1,0);";
	private static final String _INSERT_INIT_DATA_10_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (16, 10, 4, 1,0);";

	/**
	 * ITEMS equals _TABLE_ID, and the other codes step by 2 from it: 5340, 5342, 5344, 5346.
	 */
	public static final int _TABLE_ID = 5340;
	public static final int ITEMS = 5340;
	public static final int ITEM_ID = 5342;
	public static final int ACTIVE_ITEMS = 5344;
	public static final int ACTIVE_ITEM_ID = 5346;

	/**
	 * Listed in the same order as the DDL columns.
	 */
	public static final String[] COLUMN_ALL = { BaseColumns._ID, COLUMN_TEMPLATE_REPORT_ID, COLUMN_REPORT_COLUMN_ID, COLUMN_ORDER, COLUMN_ASC };
	public static final HashSet<String> COLUMNS_ALLOWED;

	static {
		// Built once at class load from COLUMN_ALL, so a column added to COLUMN_ALL is allowed
		// automatically.
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	////////////////////////////////////////////////////////
	// INIT / UPDATE METHODS
	////////////////////////////////////////////////////////
	public TemplateReportSortTable(Context ctx) {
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
		db.execSQL(_INSERT_INIT_DATA_3_YEAR);
		// If SQLite foreign keys are enforced, these inserts need template_report ids 3 to 10 and
		// the referenced report_column rows to exist, so those tables must be created and seeded
		// before this one.
		db.execSQL(_INSERT_INIT_DATA_3_MONTH);
		db.execSQL(_INSERT_INIT_DATA_3_DAY);
		db.execSQL(_INSERT_INIT_DATA_4_YEAR);
		db.execSQL(_INSERT_INIT_DATA_4_MONTH);
		db.execSQL(_INSERT_INIT_DATA_4_DAY);
		db.execSQL(_INSERT_INIT_DATA_5_YEAR);
		db.execSQL(_INSERT_INIT_DATA_5_WEEK);
		db.execSQL(_INSERT_INIT_DATA_6_YEAR);
		db.execSQL(_INSERT_INIT_DATA_6_WEEK);
		db.execSQL(_INSERT_INIT_DATA_7_YEAR);
		db.execSQL(_INSERT_INIT_DATA_7_MONTH);
		db.execSQL(_INSERT_INIT_DATA_8_YEAR);
		db.execSQL(_INSERT_INIT_DATA_8_MONTH);
		db.execSQL(_INSERT_INIT_DATA_9_YEAR);
		db.execSQL(_INSERT_INIT_DATA_10_YEAR);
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
		TemplateReportSortTable.createTable(db);
	}

	////////////////////////////////////////////////////////
	// CURSOR METHODS
	////////////////////////////////////////////////////////
	@Override
	public void cpCheckColumnsAllowed(int uriId, Set<String> columns, boolean isSelect) {
		// Rejects every column check, whatever the uri id, even an empty or null column set.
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
