/*
 * Defines the template_report table, with one row per report template holding a report type, a
 * unique name and an optional comment, and seeds ten templates. The static createTable and
 * updateTable work on a raw SQLiteDatabase. Of the overridden provider hooks, only reads succeed:
 * cpCheckColumnsAllowed vets requested column names, and cpQuery returns all rows or one row by
 * id. Delete and insert throw UnsupportedOperationException, and update throws
 * IllegalArgumentException. When SQLite foreign keys are enforced, deleting a template also
 * removes its template_report_sort rows by cascade.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.TableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class TemplateReportTable extends TableBase {
	////////////////////////////////////////////////////////
	// TABLE DEFININTION
	////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "template_report";
	/**
	 * Only the table name; no separate view is defined here, and cpQuery reads TABLE_NAME
	 * directly.
	 */
	public static final String SELECT_VIEW_NAME = TABLE_NAME;

	public static final String BASE_PATH = "template_reports";

	// additional base path for Uri to execute report data
	public static final String BASE_PATH_DATA = "template_report_data";

	public static final String TABLE_PREF = "trp";

	/**
	 * Foreign key to report_type._id with ON DELETE CASCADE, so removing a report type removes its
	 * templates.
	 */
	public static final String COLUMN_REPORT_TYPE_ID = "rt_id";
	/**
	 * Covered by the UNIQUE constraint, so inserting a second template with an existing name
	 * fails.
	 */
	public static final String COLUMN_NAME = "trp_name";
	public static final String COLUMN_COMMENT = "trp_comment";

	/**
	 * The seeds below insert by position, so the column order here (_id, type id, name, comment)
	 * must match them.
	 */
	private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ COLUMN_REPORT_TYPE_ID + " INTEGER NOT NULL," + COLUMN_NAME + " TEXT NOT NULL," + COLUMN_COMMENT + " TEXT"
			+ ",CONSTRAINT fk_template_report_report_type FOREIGN KEY (" + COLUMN_REPORT_TYPE_ID + ") REFERENCES report_type ("
			+ BaseColumns._ID + ") ON DELETE CASCADE" + ",UNIQUE(" + COLUMN_NAME + ")" + ")";

	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Names and comments are built from TABLE_PREF, for example 'trp_worktime_name' and
	 * 'trp_worktime_comment'. Ids 1 and 2 use report type 3.
	 */
	private static final String _INSERT_INIT_DATA_WORKTIME = "INSERT INTO " + TABLE_NAME + " VALUES (1, 3, '"
			+ TABLE_PREF + "_worktime_name', '" + TABLE_PREF + "_worktime_comment');";
	private static final String _INSERT_INIT_DATA_OVERTIME = "INSERT INTO " + TABLE_NAME + " VALUES (2, 3, '"
			+ TABLE_PREF + "_overtime_name', '" + TABLE_PREF + "_overtime_comment');";
	/**
	 * Ids 3 to 10 all use report type 1.
	 */
	private static final String _INSERT_INIT_DATA_WORKTIME_A_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (3, 1, '"
			+ TABLE_PREF + "_worktime_a_day_name', '" + TABLE_PREF + "_worktime_a_day_comment');";
	private static final String _INSERT_INIT_DATA_OVERTIME_A_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (4, 1"
			+ ", '" + TABLE_PREF + "_overtime_a_day_name', '" + TABLE_PREF + "_overtime_a_day_comment');";
	private static final String _INSERT_INIT_DATA_WORKTIME_A_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (5, 1"
			+ ", '" + TABLE_PREF + "_worktime_a_week_name', '" + TABLE_PREF + "_worktime_a_week_comment');";
	private static final String _INSERT_INIT_DATA_OVERTIME_A_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (6, 1"
			+ ", '" + TABLE_PREF + "_overtime_a_week_name', '" + TABLE_PREF + "_overtime_a_week_comment');";
	private static final String _INSERT_INIT_DATA_WORKTIME_A_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (7, 1"
			+ ", '" + TABLE_PREF + "_worktime_a_month_name', '" + TABLE_PREF + "_worktime_a_month_comment');";
	private static final String _INSERT_INIT_DATA_OVERTIME_A_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (8, 1"
			+ ", '" + TABLE_PREF + "_overtime_a_month_name', '" + TABLE_PREF + "_overtime_a_month_comment');";
	private static final String _INSERT_INIT_DATA_WORKTIME_A_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (9, 1"
			+ ", '" + TABLE_PREF + "_worktime_a_year_name', '" + TABLE_PREF + "_worktime_a_year_comment');";
	private static final String _INSERT_INIT_DATA_OVERTIME_A_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (10, 1"
			+ ", '" + TABLE_PREF + "_overtime_a_year_name', '" + TABLE_PREF + "_overtime_a_year_comment');";

	/**
	 * ITEMS equals _TABLE_ID, and the other codes step by 2 from it: 5310, 5312, 5314, 5316.
	 */
	public static final int _TABLE_ID = 5310;
	public static final int ITEMS = 5310;
	public static final int ITEM_ID = 5312;
	public static final int ACTIVE_ITEMS = 5314;
	public static final int ACTIVE_ITEM_ID = 5316;

	public static final String[] COLUMN_ALL = { BaseColumns._ID, COLUMN_REPORT_TYPE_ID, COLUMN_NAME, COLUMN_COMMENT };
	public static final HashSet<String> COLUMNS_ALLOWED;
	/**
	 * Assigned the same HashSet object as COLUMNS_ALLOWED, so the isSelect branch in
	 * cpCheckColumnsAllowed accepts exactly the same names, and a change to either set shows in
	 * both.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;

	static {
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));

		// for selects on reporting view
		COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	}

	////////////////////////////////////////////////////////
	// INIT / UPDATE METHODS
	////////////////////////////////////////////////////////
	public TemplateReportTable(Context ctx) {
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
		db.execSQL(_INSERT_INIT_DATA_WORKTIME);
		// If foreign keys are enforced, report_type rows 1 and 3 must exist before these inserts.
		// This table must also be filled before template_report_sort, whose seeds refer to ids 3
		// to 10.
		db.execSQL(_INSERT_INIT_DATA_OVERTIME);
		db.execSQL(_INSERT_INIT_DATA_WORKTIME_A_DAY);
		db.execSQL(_INSERT_INIT_DATA_OVERTIME_A_DAY);
		db.execSQL(_INSERT_INIT_DATA_WORKTIME_A_WEEK);
		db.execSQL(_INSERT_INIT_DATA_OVERTIME_A_WEEK);
		db.execSQL(_INSERT_INIT_DATA_WORKTIME_A_MONTH);
		db.execSQL(_INSERT_INIT_DATA_OVERTIME_A_MONTH);
		db.execSQL(_INSERT_INIT_DATA_WORKTIME_A_YEAR);
		db.execSQL(_INSERT_INIT_DATA_OVERTIME_A_YEAR);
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
		TemplateReportTable.createTable(db);
	}

	////////////////////////////////////////////////////////
	// CURSOR METHODS
	////////////////////////////////////////////////////////
	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriId, Uri uri, String where, String[] whereParams) {
		// Delete and insert refuse every call with UnsupportedOperationException.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Builds the read with SQLiteQueryBuilder: ITEMS returns every row, ITEM_ID limits the result
	 * to the id in the last path segment, and the active codes and unknown codes throw.
	 * Projection, where, whereParams and sortOrder are passed through unchanged, with no grouping
	 * or having.
	 */
	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri, String[] projection, String where, String[] whereParams, String sortOrder) {
		// prepare query
		SQLiteQueryBuilder query = new SQLiteQueryBuilder();
		switch (uriId) {
			case ITEMS:
				// all items
				break;
			// SQLiteQueryBuilder joins the appendWhere condition to the caller's where with AND,
			// so both must hold.
			case ITEM_ID:
				// single item, id escaped as SQL literal
				query.appendWhere(BaseColumns._ID + "=");
				// The segment is escaped and quoted as a string literal instead of being
				// concatenated raw. A segment of 5 gives _id='5', which SQLite compares as the
				// integer 5 because of the column's integer affinity. A missing segment becomes
				// the text 'null' via String.valueOf and matches no row.
				query.appendWhereEscapeString(String.valueOf(uri.getLastPathSegment()));
				break;
			// These codes are recognised but not served, so they throw
			// UnsupportedOperationException rather than the illegal-uri error below.
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:
				// not allowed
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				// Unknown codes fail with the uri appended to the message.
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		// set table name
		query.setTables(TABLE_NAME);

		// execute and return
		return query.query(db, projection, where, whereParams, null, null, sortOrder);
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String where, String[] whereParams) {
		// Refuses every update with IllegalArgumentException, whereas delete and insert throw
		// UnsupportedOperationException.
		throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
	}

	@Override
	public void cpCheckColumnsAllowed(int uriId, Set<String> columns, boolean isSelect) {
		// A null or empty column set passes without any check, for every uri id, unknown ones
		// included.
		if (columns != null && columns.size() > 0) {
			HashSet<String> allowed = COLUMNS_ALLOWED;
			if (isSelect) {
				allowed = COLUMNS_ALLOWED_SELECT;
			}
			// All four codes of this table check against the same set. For example, {_id,
			// trp_name} passes, while {trp_name, rt_name} fails because rt_name is not in
			// COLUMN_ALL.
			switch (uriId) {
				case TemplateReportTable.ACTIVE_ITEM_ID:
				case TemplateReportTable.ACTIVE_ITEMS:
				case TemplateReportTable.ITEM_ID:
				case TemplateReportTable.ITEMS:
					// check if requested columns allowed
					if (!allowed.containsAll(columns)) {
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					}
					break;
				// Unknown codes are rejected only when columns were given, because of the guard
				// above.
				default:
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}
}
