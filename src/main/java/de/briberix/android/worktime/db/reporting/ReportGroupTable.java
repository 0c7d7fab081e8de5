/*
 * Defines the report_group table, which links a report to the report columns it groups by, along
 * with the column-name constants that other classes use in their queries. The static createTable
 * builds the schema and seeds five rows, and updateTable rebuilds the table from scratch. Every
 * content-provider hook inherited from TableBase throws UnsupportedOperationException, so rows are
 * read through direct database queries instead.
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

public class ReportGroupTable extends TableBase {
	public static final String TABLE_NAME = "report_group";
	public static final String TABLE_PREF = "rg";	
	public static final String COLUMN_REPORT_ID = "rp_id";
	public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";
	public static final String COLUMN_ORDER = "rg_order";

	public static final int _TABLE_ID = 5080;
	public static final int ITEMS = 5080;
	public static final int ITEM_ID = 5082;
	public static final int ACTIVE_ITEMS = 5084;
	public static final int ACTIVE_ITEM_ID = 5086;

	/**
	 * Every column name in table order; the static block fills COLUMNS_ALLOWED from it, giving a
	 * set of these four names.
	 */
	public static final String[] COLUMN_ALL = { BaseColumns._ID,
			COLUMN_REPORT_ID, COLUMN_REPORT_COLUMN_ID, COLUMN_ORDER };

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();

	static {
		ReportGroupTable.COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	public static final String BASE_PATH = "report_groups";
	/**
	 * Both foreign keys cascade, so deleting a report or a report column also removes its group
	 * rows whenever SQLite foreign key enforcement is on for the connection.
	 */
	private static final String _DDL_CREATE_TABLE = "" +
			"CREATE TABLE " + TABLE_NAME + " (" +
			BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
			COLUMN_REPORT_ID + " INTEGER NOT NULL," +
			COLUMN_REPORT_COLUMN_ID + " INTEGER NOT NULL," +
			" " + COLUMN_ORDER + " INTEGER NOT NULL DEFAULT 0," +
			"CONSTRAINT fk_report_group_report" +
				" FOREIGN KEY (" + COLUMN_REPORT_ID + ")" +
				" REFERENCES report (" + BaseColumns._ID + ") ON DELETE CASCADE," +
			"CONSTRAINT fk_report_group_report_column" +
				" FOREIGN KEY (" + COLUMN_REPORT_COLUMN_ID + ")" +
				" REFERENCES report_column (" + BaseColumns._ID + ") ON DELETE CASCADE)";
	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	/**
	 * These inserts name no columns, so values map by position to _id, rp_id, rc_id and rg_order;
	 * (1, 1, 4, 1) gives row 1 for report 1, grouping by column 4 first. Report 1 gets orders 1 to
	 * 3 and report 2 gets orders 1 and 2.
	 */
	private static final String _INSERT_INIT_DATA_1_YEAR = "" +
			"INSERT INTO " + TABLE_NAME + " VALUES (1, 1, 4, 1);";
	private static final String _INSERT_INIT_DATA_1_MONTH = "" +
			"INSERT INTO " + TABLE_NAME + " VALUES (2, 1, 6, 2);";
	private static final String _INSERT_INIT_DATA_1_DAY = "" +
			"INSERT INTO " + TABLE_NAME + " VALUES (3, 1, 8, 3);";
	private static final String _INSERT_INIT_DATA_2_YEAR = "" +
			"INSERT INTO " + TABLE_NAME + " VALUES (4, 2, 5, 1);";
	private static final String _INSERT_INIT_DATA_2_WEEK = "" +
			"INSERT INTO " + TABLE_NAME + " VALUES (5, 2, 7, 2);";
	
	public ReportGroupTable(Context context) {
		super(context);
	}
	
	@Override
	public int cpDelete(SQLiteDatabase db, String id, int match,
			Uri uri, String selection, String[] selectionArgs) {
		// The message comes from the app's string resources through the inherited CONTEXT.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int match, Uri uri,
			ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int match, Set<String> columns,
			boolean isSelect) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
	
	/**
	 * The seed inserts run right after the CREATE, so their fixed ids 1 to 5 go into an empty
	 * table; running this on an existing table fails at the CREATE.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(_DDL_CREATE_TABLE);
		database.execSQL(_INSERT_INIT_DATA_1_YEAR);
		database.execSQL(_INSERT_INIT_DATA_1_MONTH);
		database.execSQL(_INSERT_INIT_DATA_1_DAY);
		database.execSQL(_INSERT_INIT_DATA_2_YEAR);
		database.execSQL(_INSERT_INIT_DATA_2_WEEK);
	}

	/**
	 * Ignores both version numbers and always drops and recreates the table, so rows added after
	 * seeding are lost and the five seed rows return.
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		database.execSQL(_DDL_DROP_TABLE);
		createTable(database);
	}
}
