/*
 * Defines the report_select table, a view that adds each select's report-column alias and function
 * name, and the seed rows for four built-in reports. createTable builds the table and the view and
 * inserts the seed rows; updateTable drops both and calls createTable again, so any version change
 * discards selects added later. As a content-provider table it serves only reads from the view:
 * cpCheckColumnsAllowed validates requested columns and cpQuery filters by URI type, while insert,
 * update and delete always throw UnsupportedOperationException.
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

public class ReportSelectTable extends TableBase
{
	public static final String TABLE_PREF = "rs";
	public static final String TABLE_NAME = "report_select";

	/**
	 * URI type codes are this base plus the TableBase offsets, giving the four codes accepted in
	 * cpCheckColumnsAllowed.
	 */
	public static final int _TABLE_ID = 5070;

	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = ITEMS + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = ITEMS + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = ITEMS + _ACTIVE_ITEM_ID_OFFSET;

	public static final String BASE_PATH = "report_selects";

	/**
	 * These three id columns carry no rs prefix; ReportSelect reads and writes them through these
	 * constants.
	 */
	public static final String COLUMN_REPORT_ID = "rp_id";
	public static final String COLUMN_COLUMN_FUNCTION_ID = "cf_id";
	public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";
	public static final String COLUMN_AS_NAME = TABLE_PREF + "_as_name";
	public static final String COLUMN_ORDER = TABLE_PREF + "_order";
	public static final String COLUMN_DISPLAY_FORMAT = TABLE_PREF + "_display_format";
	/**
	 * Columns that exist only in the view; requests may name them only when isSelectQuery is true.
	 */
	public static final String COLUMN_SELECT_COLUMN_AS_NAME = "rc_column_as_name";
	public static final String COLUMN_SELECT_COLUMN_FUNCTION = "cf_name";

	public static final String[] COLUMN_ALL = new String[] { "_id", COLUMN_REPORT_ID, COLUMN_COLUMN_FUNCTION_ID, COLUMN_REPORT_COLUMN_ID, COLUMN_AS_NAME, COLUMN_ORDER, COLUMN_DISPLAY_FORMAT };
	public static final String[] COLUMN_ALL_SELECT = new String[] { "_id", COLUMN_REPORT_ID, COLUMN_COLUMN_FUNCTION_ID, COLUMN_REPORT_COLUMN_ID, COLUMN_AS_NAME, COLUMN_ORDER, COLUMN_DISPLAY_FORMAT, COLUMN_SELECT_COLUMN_AS_NAME, COLUMN_SELECT_COLUMN_FUNCTION };

	/**
	 * Filled once from the arrays in the static block below and checked with containsAll, so the
	 * order and repetition of requested columns do not matter.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = new HashSet<String>();
	static
	{
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
		COLUMNS_ALLOWED_SELECT.addAll(Arrays.asList(COLUMN_ALL_SELECT));
	}

	public static final String SELECT_VIEW_NAME = "view_report_select";

	private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;
	private static final String _DDL_DROP_SELECT_VIEW = "DROP VIEW IF EXISTS " + SELECT_VIEW_NAME;
	/**
	 * Each select needs a report and a report column, while the function id may be NULL for a
	 * plain column. All three foreign keys cascade deletes, and the display format defaults to
	 * NONE.
	 */
	private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT," + COLUMN_REPORT_ID + " INTEGER NOT NULL," + COLUMN_COLUMN_FUNCTION_ID + " INTEGER," + COLUMN_REPORT_COLUMN_ID + " INTEGER NOT NULL," + COLUMN_AS_NAME + " TEXT," + COLUMN_ORDER + " INTEGER NOT NULL DEFAULT 0," + COLUMN_DISPLAY_FORMAT + " TEXT NOT NULL DEFAULT 'NONE',CONSTRAINT fk_report_select_report FOREIGN KEY (" + COLUMN_REPORT_ID + ") REFERENCES report (_id) ON DELETE CASCADE,CONSTRAINT fk_report_select_column_function FOREIGN KEY (" + COLUMN_COLUMN_FUNCTION_ID + ") REFERENCES column_function (_id) ON DELETE CASCADE,CONSTRAINT fk_report_select_report_column FOREIGN KEY (" + COLUMN_REPORT_COLUMN_ID + ") REFERENCES report_column (_id) ON DELETE CASCADE" + ")";
	/**
	 * The inner join drops any select whose report column is missing, while the left outer join
	 * keeps selects without a function and gives them a NULL cf_name.
	 */
	private static final String _DDL_CREATE_SELECT_VIEW = "CREATE VIEW IF NOT EXISTS " + SELECT_VIEW_NAME + " AS SELECT " + TABLE_PREF + ".*,rc.rc_column_as_name AS " + COLUMN_SELECT_COLUMN_AS_NAME + ",cf.cf_name AS " + COLUMN_SELECT_COLUMN_FUNCTION + " FROM " + TABLE_NAME + " " + TABLE_PREF + " INNER JOIN report_column rc ON rc._id = " + TABLE_PREF + "." + COLUMN_REPORT_COLUMN_ID + " LEFT OUTER JOIN column_function cf ON cf._id = " + TABLE_PREF + "." + COLUMN_COLUMN_FUNCTION_ID;

	/**
	 * Positional values follow the CREATE TABLE column order: _id, report id, function id, column
	 * id, alias, order, display format. For example, row 4 places column 10 with function 4 fourth
	 * in report 1, shown as MEDIUM. Because ids 1 to 9 are set explicitly, later AUTOINCREMENT ids
	 * continue from 10.
	 */
	private static final String _INSERT_INIT_DATA_1_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (1, 1, NULL,4,NULL,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
	private static final String _INSERT_INIT_DATA_1_MONTH = "INSERT INTO " + TABLE_NAME + " VALUES (2, 1, NULL,6,NULL,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
	private static final String _INSERT_INIT_DATA_1_DAY = "INSERT INTO " + TABLE_NAME + " VALUES (3, 1, NULL,8,NULL,3,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
	private static final String _INSERT_INIT_DATA_1_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (4, 1, 4,10,NULL,4,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";

	private static final String _INSERT_INIT_DATA_2_YEAR = "INSERT INTO " + TABLE_NAME + " VALUES (5, 2, NULL,5,NULL,1,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
	private static final String _INSERT_INIT_DATA_2_WEEK = "INSERT INTO " + TABLE_NAME + " VALUES (6, 2, NULL,7,NULL,2,'" + ReportSelect.DisplayFormat.NONE.toString() + "');";
	private static final String _INSERT_INIT_DATA_2_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (7, 2, 4,11,NULL,3,'" + ReportSelect.DisplayFormat.MEDIUM.toString() + "');";

	private static final String _INSERT_INIT_DATA_3_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (8, 3, 4,11,NULL,1,'" + ReportSelect.DisplayFormat.LONG.toString() + "');";
	private static final String _INSERT_INIT_DATA_4_OVERTIME_DURATION = "INSERT INTO " + TABLE_NAME + " VALUES (9, 4, 4,11,NULL,1,'" + ReportSelect.DisplayFormat.LONG.toString() + "');";

	/**
	 * The seed rows show up through the view only where their report column ids exist in
	 * report_column, because of its inner join.
	 */
	public static void createTable(SQLiteDatabase db)
	{
		db.execSQL(_DDL_CREATE_TABLE);
		db.execSQL(_DDL_CREATE_SELECT_VIEW);

		db.execSQL(_INSERT_INIT_DATA_1_YEAR);
		db.execSQL(_INSERT_INIT_DATA_1_MONTH);
		db.execSQL(_INSERT_INIT_DATA_1_DAY);
		db.execSQL(_INSERT_INIT_DATA_1_DURATION);
		db.execSQL(_INSERT_INIT_DATA_2_YEAR);
		db.execSQL(_INSERT_INIT_DATA_2_WEEK);
		db.execSQL(_INSERT_INIT_DATA_2_OVERTIME_DURATION);
		db.execSQL(_INSERT_INIT_DATA_3_OVERTIME_DURATION);
		db.execSQL(_INSERT_INIT_DATA_4_OVERTIME_DURATION);
	}

	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL(_DDL_DROP_TABLE);
		db.execSQL(_DDL_DROP_SELECT_VIEW);
		createTable(db);
	}

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            The context.
	 */
	public ReportSelectTable(Context context)
	{
		super(context);
	}

	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> columns, boolean isSelectQuery)
	{
		// A null or empty column set skips every check, even for an unknown URI type.
		if (columns != null && columns.size() > 0)
		{
			// Select queries read through the view, so they may also name its two joined columns.
			HashSet<String> allowedColumns = isSelectQuery ? COLUMNS_ALLOWED_SELECT : COLUMNS_ALLOWED;
			switch (uriType)
			{
				case ITEMS:
				case ITEM_ID:
				case ACTIVE_ITEMS:
				case ACTIVE_ITEM_ID:
					if (!allowedColumns.containsAll(columns))
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					break;
				default:
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}

	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriType, Uri uri, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values)
	{
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Reads from the view rather than the table, so results include the joined alias and function
	 * name. Only ITEMS and ITEM_ID are served; any other type, the active ones included, throws.
	 */
	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriType, Uri uri, String[] projection, String querySelection, String[] querySelectionArgs, String sortOrder)
	{
		// Using SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriType)
		{
			case ITEMS:
				break;
			case ITEM_ID:
				queryBuilder.appendWhere("_id=");
				// appendWhereEscapeString wraps the last path segment in quotes and escapes any
				// quote inside it; the builder combines this _id filter with querySelection.
				queryBuilder.appendWhereEscapeString(String.valueOf(uri.getLastPathSegment()));
				break;
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		queryBuilder.setTables(SELECT_VIEW_NAME);
		// No grouping or having; the caller's selection, arguments and sortOrder pass straight to
		// the builder.
		return queryBuilder.query(db, projection, querySelection, querySelectionArgs, null, null, sortOrder);
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
}
