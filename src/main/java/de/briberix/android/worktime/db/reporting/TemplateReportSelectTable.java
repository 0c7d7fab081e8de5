/*
 * Defines the SQLite table of selection entries for template reports and seeds it with twenty-six
 * fixed rows. Each row ties a template report id and a report column id to an optional column
 * function id, a display order and a display-format string. The static initialiser builds the SQL
 * and the column lists. createTable runs the DDL and then the inserts, and updateTable drops the
 * table and rebuilds it. Among the content-provider methods, only the column check and read
 * queries work: cpQuery serves the ITEMS and ITEM_ID codes, while delete, insert and update throw
 * UnsupportedOperationException.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TemplateReportSelectTable extends TableBase {
	private static final String _DDL_CREATE_TABLE;

	private static final String _DDL_DROP_TABLE;

	/**
	 * Each insert gives values by position as (_id, trp_id, cf_id, rc_id, trs_order,
	 * trs_display_format). The column order in the DDL must therefore stay as it is.
	 */
	private static final String _INSERT_INIT_DATA_1_WORKTIME;
	private static final String _INSERT_INIT_DATA_2_OVERTIME;
	private static final String _INSERT_INIT_DATA_3_YEAR;
	private static final String _INSERT_INIT_DATA_3_MONTH;
	private static final String _INSERT_INIT_DATA_3_DAY;
	private static final String _INSERT_INIT_DATA_3_DURATION;
	private static final String _INSERT_INIT_DATA_4_YEAR;
	private static final String _INSERT_INIT_DATA_4_MONTH;
	private static final String _INSERT_INIT_DATA_4_DAY;
	private static final String _INSERT_INIT_DATA_4_OVERTIME_DURATION;
	private static final String _INSERT_INIT_DATA_5_YEAR;
	private static final String _INSERT_INIT_DATA_5_WEEK;
	private static final String _INSERT_INIT_DATA_5_DURATION;
	private static final String _INSERT_INIT_DATA_6_YEAR;
	private static final String _INSERT_INIT_DATA_6_WEEK;
	private static final String _INSERT_INIT_DATA_6_OVERTIME_DURATION;
	private static final String _INSERT_INIT_DATA_7_YEAR;
	private static final String _INSERT_INIT_DATA_7_MONTH;
	private static final String _INSERT_INIT_DATA_7_DURATION;
	private static final String _INSERT_INIT_DATA_8_YEAR;
	private static final String _INSERT_INIT_DATA_8_MONTH;
	private static final String _INSERT_INIT_DATA_8_OVERTIME_DURATION;
	private static final String _INSERT_INIT_DATA_9_YEAR;
	private static final String _INSERT_INIT_DATA_9_DURATION;
	private static final String _INSERT_INIT_DATA_10_YEAR;
	private static final String _INSERT_INIT_DATA_10_OVERTIME_DURATION;

	/**
	 * Set in the static block to the same string as TABLE_NAME.
	 */
	public static final String SELECT_VIEW_NAME;
	
	public static final String[] COLUMN_ALL;
	/**
	 * COLUMN_ALL_SELECT is assigned the same array object as COLUMN_ALL, so changing an element
	 * through one is visible through the other. The two HashSets are separate objects with the
	 * same six names.
	 */
	public static final String[] COLUMN_ALL_SELECT;
	public static final HashSet<String> COLUMNS_ALLOWED;
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;

	public static final String TABLE_NAME = "template_report_select";
	public static final String TABLE_PREF = "trs";
	public static final String BASE_PATH = "template_report_selects";

	public static final String COLUMN_COLUMN_FUNCTION_ID = "cf_id";
	public static final String COLUMN_DISPLAY_FORMAT = TABLE_PREF + "_display_format";
	public static final String COLUMN_ORDER = TABLE_PREF + "_order";
	public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";
	public static final String COLUMN_TEMPLATE_REPORT_ID = "trp_id";

	public static final int _TABLE_ID = 5320;

	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	/**
	 * Runs the DDL before the inserts. Seed rows carry explicit _id values, so the method is only
	 * meant for a table that does not exist yet.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_INSERT_INIT_DATA_1_WORKTIME);
		db.execSQL(_INSERT_INIT_DATA_2_OVERTIME);
		db.execSQL(_INSERT_INIT_DATA_3_YEAR);
		db.execSQL(_INSERT_INIT_DATA_3_MONTH);
		db.execSQL(_INSERT_INIT_DATA_3_DAY);
		db.execSQL(_INSERT_INIT_DATA_3_DURATION);
		db.execSQL(_INSERT_INIT_DATA_4_YEAR);
		db.execSQL(_INSERT_INIT_DATA_4_MONTH);
		db.execSQL(_INSERT_INIT_DATA_4_DAY);
		db.execSQL(_INSERT_INIT_DATA_4_OVERTIME_DURATION);
		db.execSQL(_INSERT_INIT_DATA_5_YEAR);
		db.execSQL(_INSERT_INIT_DATA_5_WEEK);
		db.execSQL(_INSERT_INIT_DATA_5_DURATION);
		db.execSQL(_INSERT_INIT_DATA_6_YEAR);
		db.execSQL(_INSERT_INIT_DATA_6_WEEK);
		db.execSQL(_INSERT_INIT_DATA_6_OVERTIME_DURATION);
		db.execSQL(_INSERT_INIT_DATA_7_YEAR);
		db.execSQL(_INSERT_INIT_DATA_7_MONTH);
		db.execSQL(_INSERT_INIT_DATA_7_DURATION);
		db.execSQL(_INSERT_INIT_DATA_8_YEAR);
		db.execSQL(_INSERT_INIT_DATA_8_MONTH);
		db.execSQL(_INSERT_INIT_DATA_8_OVERTIME_DURATION);
		db.execSQL(_INSERT_INIT_DATA_9_YEAR);
		db.execSQL(_INSERT_INIT_DATA_9_DURATION);
		db.execSQL(_INSERT_INIT_DATA_10_YEAR);
		db.execSQL(_INSERT_INIT_DATA_10_OVERTIME_DURATION);
	}

	/**
	 * Drops and recreates the table, so afterwards it holds only the twenty-six seed rows.
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(_DDL_DROP_TABLE);
		createTable(db);
	}

	public TemplateReportSelectTable(Context context) {
		super(context);
	}

	/**
	 * A null or empty column set returns without any check. Otherwise the URI code must be one of
	 * the four table codes, or the method throws ex_illegal_uri. The columns must also all belong
	 * to the chosen set; for example, {"_id", "trs_order"} passes, while {"_id", "foo"} throws
	 * ex_illegal_columns.
	 */
	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> columns, boolean checkAgainstSelect) {
		if (columns != null && columns.size() > 0) {
			// Both sets hold the same six names here, so checkAgainstSelect does not change the
			// outcome.
			HashSet<String> allowedColumns = (checkAgainstSelect) ? COLUMNS_ALLOWED_SELECT : COLUMNS_ALLOWED;
			
			switch (uriType) {
			case ITEMS:
			case ACTIVE_ITEMS:
			case ITEM_ID:
			case ACTIVE_ITEM_ID:
				if (!allowedColumns.containsAll(columns)) {
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
				}
				break;
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}

	/**
	 * Writes are not served: delete, insert and update all throw with ex_unsupported_operation.
	 */
	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriType, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		// The builder collects the table and any id restriction, and the SQL is only formed when
		// query is called.
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		switch (uriType) {
		case ITEMS:
			break;
		case ITEM_ID:
			// The last path segment is appended to the WHERE clause as given. A URI ending in "/7"
			// yields "_id=7", which SQLiteQueryBuilder combines with the caller's selection using
			// AND.
			qb.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			break;
		// ACTIVE_ITEMS and ACTIVE_ITEM_ID end here and throw, even though cpCheckColumnsAllowed
		// accepts them. The message is the ex_illegal_uri text with the URI appended.
		default:
			throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		qb.setTables(TABLE_NAME);
		
		// No GROUP BY or HAVING is applied. Projection, selection, arguments and sort order are
		// passed through unchanged.
		return qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
	
	static {
		// cf_id is the only nullable column, so rows without a column function store null there. A
		// row inserted without a display format gets the literal 'NONE'. Each foreign key cascades
		// deletes from its parent table, provided foreign key enforcement is enabled on the
		// connection.
		_DDL_CREATE_TABLE = 
				"CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_TEMPLATE_REPORT_ID + " INTEGER NOT NULL,"
				+ COLUMN_COLUMN_FUNCTION_ID + " INTEGER,"
				+ COLUMN_REPORT_COLUMN_ID + " INTEGER NOT NULL,"
				+ COLUMN_ORDER + " INTEGER NOT NULL DEFAULT 0,"
				+ COLUMN_DISPLAY_FORMAT + " TEXT NOT NULL DEFAULT 'NONE',"
				+ "CONSTRAINT fk_template_report_select_template_report FOREIGN KEY (" + COLUMN_TEMPLATE_REPORT_ID + ") REFERENCES template_report (" + BaseColumns._ID + ") ON DELETE CASCADE,"
				+ "CONSTRAINT fk_template_report_select_column_function FOREIGN KEY (" + COLUMN_COLUMN_FUNCTION_ID + ") REFERENCES column_function (" + BaseColumns._ID + ") ON DELETE CASCADE,"
				+ "CONSTRAINT fk_template_report_select_report_column FOREIGN KEY (" + COLUMN_REPORT_COLUMN_ID + ") REFERENCES report_column (" + BaseColumns._ID + ") ON DELETE CASCADE"
				+ ")";

		_DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

		// Ids come from post-incrementing i in the order of these assignments, giving 1 through
		// 26. The first row becomes (1, 1, 4, 10, 1) followed by the string from
		// DisplayFormat.LONG.toString().
		int i = 1;
		_INSERT_INIT_DATA_1_WORKTIME = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 1, 4,10,1,'" + ReportSelect.DisplayFormat.LONG.toString() + "');";
		_INSERT_INIT_DATA_2_OVERTIME = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 2, 4,11,1,'" + ReportSelect.DisplayFormat.LONG.toString() + "');";
		// For templates 3 to 10, the rows with a null cf_id use the same report column ids and
		// orders as TemplateReportGroupTable's seed rows. Template 3, for example, has columns 4,
		// 6 and 8 at orders 1, 2 and 3. The row with a function then comes after them.
		_INSERT_INIT_DATA_3_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 3, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_3_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 3, null,6,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_3_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 3, null,8,3,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_3_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 3, 4,10,4,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_4_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 4, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_4_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 4, null,6,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_4_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 4, null,8,3,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_4_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 4, 4,11,4,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_5_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 5, null,5,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_5_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 5, null,7,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_5_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 5, 4,10,3,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_6_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 6, null,5,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_6_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 6, null,7,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_6_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 6, 4,11,3,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_7_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 7, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_7_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 7, null,6,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_7_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 7, 4,10,3,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_8_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 8, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_8_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 8, null,6,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_8_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 8, 4,11,3,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_9_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 9, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_9_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 9, 4,10,2,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";
		_INSERT_INIT_DATA_10_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 10, null,4,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
		_INSERT_INIT_DATA_10_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (" + (i++) + ", 10, 4,11,2,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";

		SELECT_VIEW_NAME = "template_report_select";

		// The list order matches the DDL column order and fixes the order of COLUMN_ALL.
		List<String> allColumns = new ArrayList<String>();
		allColumns.add(BaseColumns._ID);
		allColumns.add(COLUMN_TEMPLATE_REPORT_ID);
		allColumns.add(COLUMN_COLUMN_FUNCTION_ID);
		allColumns.add(COLUMN_REPORT_COLUMN_ID);
		allColumns.add(COLUMN_ORDER);
		allColumns.add(COLUMN_DISPLAY_FORMAT);
		COLUMN_ALL = new String[allColumns.size()];
		allColumns.toArray(COLUMN_ALL);

		COLUMN_ALL_SELECT = COLUMN_ALL;

		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(allColumns);
		
		COLUMNS_ALLOWED_SELECT = new HashSet<String>();
		COLUMNS_ALLOWED_SELECT.addAll(allColumns);
	}
}
