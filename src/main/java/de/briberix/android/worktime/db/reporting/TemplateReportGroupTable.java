/*
 * Defines an SQLite table of ordered pairs linking a template report id to a report column id, and
 * fills it with sixteen fixed rows. The class's static initialiser builds all SQL strings and
 * column lists when the class loads. createTable runs the DDL and then each insert in a set order,
 * and updateTable drops the table and calls createTable again. Every content-provider method here
 * throws UnsupportedOperationException, so none of them can read or write the table. Other code
 * can use COLUMN_ALL, COLUMNS_ALLOWED and the URI match codes.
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * Table: 'template_report_group'
 * 
 * Init-only
 * 
 *
 */
public class TemplateReportGroupTable extends TableBase {
	/**
	 * Assigned in the static block. The column order it declares is the one the positional seed
	 * inserts rely on.
	 */
	private static final String _DDL_CREATE_TABLE;

	private static final String _DDL_DROP_TABLE;

	/**
	 * Each insert lists values by position as (_id, trp_id, rc_id, trg_order). For example,
	 * _INSERT_INIT_DATA_3_YEAR becomes "INSERT INTO template_report_group VALUES (1, 3, 4, 1);".
	 */
	private static final String _INSERT_INIT_DATA_3_YEAR;
	private static final String _INSERT_INIT_DATA_3_MONTH;
	private static final String _INSERT_INIT_DATA_3_DAY;
	private static final String _INSERT_INIT_DATA_4_YEAR;
	private static final String _INSERT_INIT_DATA_4_MONTH;
	private static final String _INSERT_INIT_DATA_4_DAY;
	private static final String _INSERT_INIT_DATA_5_WEEK;
	private static final String _INSERT_INIT_DATA_5_YEAR;
	private static final String _INSERT_INIT_DATA_6_WEEK;
	private static final String _INSERT_INIT_DATA_6_YEAR;
	private static final String _INSERT_INIT_DATA_7_MONTH;
	private static final String _INSERT_INIT_DATA_7_YEAR;
	private static final String _INSERT_INIT_DATA_8_MONTH;
	private static final String _INSERT_INIT_DATA_8_YEAR;
	private static final String _INSERT_INIT_DATA_9_YEAR;
	private static final String _INSERT_INIT_DATA_10_YEAR;

	/**
	 * COLUMN_ALL keeps the DDL column order. COLUMNS_ALLOWED holds the same four names as a set,
	 * for membership tests.
	 */
	public static final String[] COLUMN_ALL;
	public static final HashSet<String> COLUMNS_ALLOWED;

	public static final String TABLE_NAME = "template_report_group";
	public static final String TABLE_PREF = "trg";
	public static final String BASE_PATH = "template_report_groups";

	public static final String COLUMN_ORDER = TABLE_PREF + "_order";
	public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";
	public static final String COLUMN_TEMPLATE_REPORT_ID = "trp_id";

	public static final int _TABLE_ID = 5330;

	/**
	 * ITEMS is 5330 itself, and the other three codes add TableBase offsets to it.
	 */
	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	/**
	 * The DDL must run first because every insert targets the new table. If the table already
	 * exists, this fails at CREATE TABLE, which is why updateTable drops it beforehand. The
	 * explicit _id values also mean a second seeding into the same table would hit primary key
	 * conflicts.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_INSERT_INIT_DATA_3_YEAR);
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
	 * Dropping and recreating means that, after any upgrade, the table holds only the sixteen seed
	 * rows, whatever it held before.
	 */
	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL(_DDL_DROP_TABLE);
		createTable(db);
	}

	public TemplateReportGroupTable(Context context) {
		super(context);
	}

	/**
	 * Each cp method throws with the localized ex_unsupported_operation text. This includes the
	 * column check, so a caller that validates columns before querying fails at the check.
	 */
	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> columns, boolean checkAgainstSelect) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriType, Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriType, Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	static {
		// With ON DELETE CASCADE, deleting a template_report or report_column row also deletes the
		// group rows that point to it, provided foreign key enforcement is enabled on the SQLite
		// connection.
		_DDL_CREATE_TABLE = 
				"CREATE TABLE " + TABLE_NAME + " ("
				+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ COLUMN_TEMPLATE_REPORT_ID + " INTEGER NOT NULL,"
				+ COLUMN_REPORT_COLUMN_ID + " INTEGER NOT NULL,"
				+ " " + COLUMN_ORDER + " INTEGER NOT NULL DEFAULT 0,"
				+ "CONSTRAINT fk_template_report_group_template_report FOREIGN KEY (" + COLUMN_TEMPLATE_REPORT_ID + ") REFERENCES template_report (" + BaseColumns._ID + ") ON DELETE CASCADE,"
				+ "CONSTRAINT fk_template_report_group_report_column FOREIGN KEY (" + COLUMN_REPORT_COLUMN_ID + ") REFERENCES report_column (" + BaseColumns._ID + ") ON DELETE CASCADE"
				+ ")";

		_DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

		// The post-increment gives the first statement _id 1, the next _id 2, and so on. Ids
		// follow the order of these assignments, not the call order in createTable. Both orders
		// match here, so the ids rise from 1 to 16 as the rows are inserted. Template 3, for
		// instance, gets report columns 4, 6 and 8 with orders 1, 2 and 3.
		int i = 1;
		_INSERT_INIT_DATA_3_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 3 + ", " + 4 + ", " + 1 + ");";
		_INSERT_INIT_DATA_3_MONTH = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 3 + ", " + 6 + ", " + 2 + ");";
		_INSERT_INIT_DATA_3_DAY = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 3 + ", " + 8 + ", " + 3 + ");";
		_INSERT_INIT_DATA_4_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 4 + ", " + 4 + ", " + 1 + ");";
		_INSERT_INIT_DATA_4_MONTH = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 4 + ", " + 6 + ", " + 2 + ");";
		_INSERT_INIT_DATA_4_DAY = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 4 + ", " + 8 + ", " + 3 + ");";
		_INSERT_INIT_DATA_5_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 5 + ", " + 5 + ", " + 1 + ");";
		_INSERT_INIT_DATA_5_WEEK = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 5 + ", " + 7 + ", " + 2 + ");";
		_INSERT_INIT_DATA_6_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 6 + ", " + 5 + ", " + 1 + ");";
		_INSERT_INIT_DATA_6_WEEK = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 6 + ", " + 7 + ", " + 2 + ");";
		_INSERT_INIT_DATA_7_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 7 + ", " + 4 + ", " + 1 + ");";
		_INSERT_INIT_DATA_7_MONTH = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 7 + ", " + 6 + ", " + 2 + ");";
		_INSERT_INIT_DATA_8_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 8 + ", " + 4 + ", " + 1 + ");";
		_INSERT_INIT_DATA_8_MONTH = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 8 + ", " + 6 + ", " + 2 + ");";
		_INSERT_INIT_DATA_9_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 9 + ", " + 4 + ", " + 1 + ");";
		_INSERT_INIT_DATA_10_YEAR = "INSERT INTO " + TABLE_NAME + " " + "VALUES (" + (i++) + ", " + 10 + ", " + 4 + ", " + 1 + ");";

		List<String> allColumns = new ArrayList<String>();
		allColumns.add(BaseColumns._ID);
		allColumns.add(COLUMN_TEMPLATE_REPORT_ID);
		allColumns.add(COLUMN_REPORT_COLUMN_ID);
		allColumns.add(COLUMN_ORDER);
		// The array is sized from the list, and toArray fills it in list order.
		COLUMN_ALL = new String[allColumns.size()];
		allColumns.toArray(COLUMN_ALL);
		
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(allColumns);
	}
}
