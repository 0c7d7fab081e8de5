/*
 * Defines the SQLite table of dynamic values: named SQL snippets, each stored as text in dv_sql,
 * for use in reporting SQL. createTable builds the table and seeds eighteen rows: twelve value
 * expressions flagged 0 in dv_ready_condition and six complete comparisons flagged 1. updateTable
 * drops the table and reseeds it. Reads come through cpQuery, which maps a matcher code either to
 * the whole table or to one row by id, and cpCheckColumnsAllowed limits the requested columns to
 * those in COLUMN_ALL. Insert, update and delete all throw, so this class offers no way to change
 * the rows.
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

/**
 * Special variable values can be used as placeholder in the values for the reporting SQL.
 * With this values available in SQL expressions for comparison in criteria or functional replacements.
 *
 */
public class DynamicValuesTable extends TableBase {

	/**
	 * dv_ready_condition defaults to 0 when an insert leaves it out. The name is UNIQUE, so a
	 * duplicate name fails with a constraint error.
	 */
	private static final String _DDL_CREATE_TABLE =
			"CREATE TABLE " + DynamicValuesTable.TABLE_NAME + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ DynamicValuesTable.COLUMN_NAME + " TEXT NOT NULL,"
					+ DynamicValuesTable.COLUMN_COMMENT + " TEXT,"
					+ DynamicValuesTable.COLUMN_READY_CONDITION + " INTEGER NOT NULL DEFAULT 0,"
					+ DynamicValuesTable.COLUMN_SQL + " TEXT NOT NULL,"
					+ "UNIQUE(" + DynamicValuesTable.COLUMN_NAME + ")"
					+ ")";

	private static final String _DDL_DROP_TABLE =
			"DROP TABLE IF EXISTS " + DynamicValuesTable.TABLE_NAME;

	// Init data for table
	private static final String _INSERT_INIT_DATA_TODAY =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (1, 'dv_today_name', 'dv_today_comment', 0,'DATE(''now'')');";

	/**
	 * The stored text reads STRFTIME('%Y-%m-%dT%H:%M',DATETIME('now')), so its result has a plain T
	 * between date and time, as the stored start and end times have.
	 */
	private static final String _INSERT_INIT_DATA_NOW =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (2, 'dv_now_name', 'dv_now_comment', 0,'STRFTIME(''%Y-%m-%dT%H:%M'',DATETIME(''now''))');";

	/**
	 * Inside these Java strings each doubled quote becomes one single quote in the stored text, so
	 * this row stores DATE('now', '-1 day'), and the row with id 1 stores DATE('now').
	 */
	private static final String _INSERT_INIT_DATA_YESTERDAY =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (3, 'dv_yesterday_name', 'dv_yesterday_comment', 0,'DATE(''now'', ''-1 day'')');";

	private static final String _INSERT_INIT_DATA_TOMORROW =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (4, 'dv_tomorrow_name', 'dv_tomorrow_comment', 0,'DATE(''now'', ''+1 day'')');";

	/**
	 * The ?1 stays inside the quoted modifier '-?1 day' of the stored text, so if the text were
	 * run unchanged, SQLite would read it as part of that string rather than as a bound parameter.
	 */
	private static final String _INSERT_INIT_DATA_BEFORE_X_DAYS =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (5, 'dv_before_x_days_name', 'dv_before_x_days_comment', 0,'DATE(''now'', ''-?1 day'')');";

	private static final String _INSERT_INIT_DATA_AFTER_X_DAYS =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (6, 'dv_after_x_days_name', 'dv_after_x_days_comment', 0,'DATE(''now'', ''+?1 day'')');";

	/**
	 * %W gives the week of the year, with Monday as the first day, as a two-digit string from 00
	 * to 53. The CAST turns, for example, 07 into the integer 7 so it compares as a number.
	 */
	private static final String _INSERT_INIT_DATA_CURRENT_WEEK =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (7, 'dv_current_week_name', 'dv_current_week_comment', 0,'CAST(STRFTIME(''%W'',DATE(''now'')) AS INTEGER)');";

	private static final String _INSERT_INIT_DATA_CURRENT_MONTH =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (8, 'dv_current_month_name', 'dv_current_month_comment', 0,'CAST(STRFTIME(''%m'',DATE(''now'')) AS INTEGER)');";

	private static final String _INSERT_INIT_DATA_CURRENT_YEAR =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (9, 'dv_current_year_name', 'dv_current_year_comment', 0,'CAST(STRFTIME(''%Y'',DATE(''now'')) AS INTEGER)');";

	/**
	 * Unlike the other before-x rows, ?1 sits outside the quotes here and is joined into the
	 * modifier with ||, so a value of 2 builds '-14 days'.
	 */
	private static final String _INSERT_INIT_DATA_BEFORE_X_WEEKS =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (10, 'dv_before_x_weeks_name', 'dv_before_x_weeks_comment', 0,'CAST(STRFTIME(''%W'',DATE(''now''), ''-'' || (?1 * 7) || '' days'') AS INTEGER)');";

	private static final String _INSERT_INIT_DATA_BEFORE_X_MONTHS =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (11, 'dv_before_x_months_name', 'dv_before_x_months_comment', 0,'CAST(STRFTIME(''%m'',DATE(''now''), ''-?1 month'') AS INTEGER)');";

	private static final String _INSERT_INIT_DATA_BEFORE_X_YEARS =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (12, 'dv_before_x_years_name', 'dv_before_x_years_comment', 0,'CAST(STRFTIME(''%Y'',DATE(''now''),''-?1 year'') AS INTEGER)');";

	/**
	 * Rows 13 to 18 carry 1 in dv_ready_condition because their text is a whole boolean
	 * comparison, not a value. They name vbr_start_year, vbr_start_month and vbr_start_date, so
	 * they can only be evaluated where a query provides columns of those names.
	 */
	private static final String _INSERT_INIT_DATA_READY_CURRENT_YEAR =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (13, 'dv_ready_current_year_name', 'dv_ready_current_year_comment', 1,'"
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now'')) AS INTEGER)');";

	private static final String _INSERT_INIT_DATA_READY_CURRENT_MONTH =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (14, 'dv_ready_current_month_name', 'dv_ready_current_month_comment', 1,'("
					+ "vbr_start_month" + " = CAST(STRFTIME(''%m'',DATE(''now'')) AS INTEGER) AND "
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now'')) AS INTEGER))');";

	/**
	 * Compares the week number of vbr_start_date with the current one and also checks the year,
	 * since week numbers repeat every year.
	 */
	private static final String _INSERT_INIT_DATA_READY_CURRENT_WEEK =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (15, 'dv_ready_current_week_name', 'dv_ready_current_week_comment', 1,'("
					+ "CAST(STRFTIME(''%W'',DATE(" + "vbr_start_date" + ")) AS INTEGER) = CAST(STRFTIME(''%W'',DATE(''now'')) AS INTEGER) AND "
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now'')) AS INTEGER))');";

	private static final String _INSERT_INIT_DATA_READY_LAST_YEAR =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (16, 'dv_ready_last_year_name', 'dv_ready_last_year_comment', 1,'"
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now''), ''-1 year'') AS INTEGER)');";

	/**
	 * Month and year are both taken from DATE('now') shifted by '-1 month', so in January this
	 * compares month 12 with the previous year rather than month 0.
	 */
	private static final String _INSERT_INIT_DATA_READY_LAST_MONTH =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (17, 'dv_ready_last_month_name', 'dv_ready_last_month_comment', 1,'("
					+ "vbr_start_month" + " = CAST(STRFTIME(''%m'',DATE(''now''),''-1 month'') AS INTEGER) AND "
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now''),''-1 month'') AS INTEGER))');";

	/**
	 * Week and year use the same 7-day shift, so in the first days of January the week is looked
	 * up in the previous year.
	 */
	private static final String _INSERT_INIT_DATA_READY_LAST_WEEK =
			"INSERT INTO " + DynamicValuesTable.TABLE_NAME + " VALUES (18, 'dv_ready_last_week_name', 'dv_ready_last_week_comment', 1,'("
					+ "CAST(STRFTIME(''%W'',DATE(" + "vbr_start_date" + ")) AS INTEGER) = CAST(STRFTIME(''%W'',DATE(''now''),''-7 days'') AS INTEGER) AND "
					+ "vbr_start_year" + " = CAST(STRFTIME(''%Y'',DATE(''now''),''-7 days'') AS INTEGER))');";


	// Unique ID's for UriMatcher
	public static final int ITEMS = 5040;
	public static final int ITEM_ID = 5042;
	public static final int ACTIVE_ITEMS = 5044;
	/**
	 * Evaluates to 5046, two above ACTIVE_ITEMS.
	 */
	public static final int ACTIVE_ITEM_ID = (5000 + 40 + 6);

	// Table information
	public static final int _TABLE_ID = ITEMS;
	public static final String TABLE_PREF = "dv";
	public static final String TABLE_NAME = "dynamic_value";
	/**
	 * Same string as TABLE_NAME, so reads by this name go to the table itself.
	 */
	public static final String SELECT_VIEW_NAME = TABLE_NAME;

	// Columns
	public static final String COLUMN_COMMENT = TABLE_PREF + "_comment";
	public static final String COLUMN_NAME = TABLE_PREF + "_name";
	public static final String COLUMN_READY_CONDITION = TABLE_PREF + "_ready_condition";
	public static final String COLUMN_SQL = TABLE_PREF + "_sql";

	/**
	 * dv_ready_condition is not listed, so it is not in COLUMNS_ALLOWED, and cpCheckColumnsAllowed
	 * rejects any request naming it.
	 */
	public static final String[] COLUMN_ALL = {
			BaseColumns._ID,
			COLUMN_NAME,
			COLUMN_COMMENT,
			COLUMN_SQL
	};

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<>();
	/**
	 * Refers to the same set object as COLUMNS_ALLOWED, so the selection check and the projection
	 * check use identical columns.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;

	// URI info
	public static final String BASE_PATH = "dynamic_values";

	public DynamicValuesTable(Context context) {
		super(context);
	}

	static {
		// Static initialisers run in text order, so COLUMN_ALL is already set when this block
		// copies it.
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	/**
	 * Seeds rows in id order from 1 to 18. Like the CREATE, these inserts fail if the table
	 * already holds the fixed ids or names, so this needs a database without the table.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(_DDL_CREATE_TABLE);
		database.execSQL(_INSERT_INIT_DATA_TODAY);
		database.execSQL(_INSERT_INIT_DATA_NOW);
		database.execSQL(_INSERT_INIT_DATA_YESTERDAY);
		database.execSQL(_INSERT_INIT_DATA_TOMORROW);
		database.execSQL(_INSERT_INIT_DATA_BEFORE_X_DAYS);
		database.execSQL(_INSERT_INIT_DATA_AFTER_X_DAYS);
		database.execSQL(_INSERT_INIT_DATA_CURRENT_WEEK);
		database.execSQL(_INSERT_INIT_DATA_CURRENT_MONTH);
		database.execSQL(_INSERT_INIT_DATA_CURRENT_YEAR);
		database.execSQL(_INSERT_INIT_DATA_BEFORE_X_WEEKS);
		database.execSQL(_INSERT_INIT_DATA_BEFORE_X_MONTHS);
		database.execSQL(_INSERT_INIT_DATA_BEFORE_X_YEARS);
		database.execSQL(_INSERT_INIT_DATA_READY_CURRENT_YEAR);
		database.execSQL(_INSERT_INIT_DATA_READY_CURRENT_MONTH);
		database.execSQL(_INSERT_INIT_DATA_READY_CURRENT_WEEK);
		database.execSQL(_INSERT_INIT_DATA_READY_LAST_YEAR);
		database.execSQL(_INSERT_INIT_DATA_READY_LAST_MONTH);
		database.execSQL(_INSERT_INIT_DATA_READY_LAST_WEEK);
	}

	/**
	 * The version numbers are not read; every upgrade discards all rows and writes the eighteen
	 * seed rows again.
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL(_DDL_DROP_TABLE);
		createTable(database);
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriType, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String table;

		// ITEMS reads the whole table. ITEM_ID adds a WHERE on _id taken from the last path
		// segment, so a URI ending in /7 yields _id=7, combined with any selection from the
		// caller. The active codes are refused, and any other code is reported as an illegal URI.
		switch (uriType) {
			case ITEMS:
				table = TABLE_NAME;
				break;
			case ITEM_ID:
				table = TABLE_NAME;
				queryBuilder.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
				break;
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:
				throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		queryBuilder.setTables(table);

		// No grouping or having is passed, so the cursor holds one row per matching table row.
		return queryBuilder.query(db,
				projection, selection,
				selectionArgs, null, null,
				sortOrder);
	}

	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriType, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase db, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws IllegalArgumentException naming the URI, unlike insert and delete,
		// which throw UnsupportedOperationException.
		throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri)+uri);
	}

	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> selectedColumns, boolean isInSelection) {
		// Check if all requested columns are available
		if (selectedColumns != null && selectedColumns.size() > 0) {
			// A null or empty column set skips every check, even for an unknown uriType; otherwise
			// both branches here pick the same set.
			HashSet<String> compareColumns =
					(isInSelection
							? COLUMNS_ALLOWED_SELECT
							: COLUMNS_ALLOWED);

			// The two active codes pass this check when their columns are allowed, though cpQuery
			// still refuses them. For example, {_id, dv_sql} passes for ITEMS, while
			// {dv_ready_condition} throws.
			switch (uriType) {
				case ITEMS:
				case ITEM_ID:
				case ACTIVE_ITEMS:
				case ACTIVE_ITEM_ID:
					if (!compareColumns.containsAll(selectedColumns)) {
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					}
					break;
				default:
					// Unlike the message in cpQuery, this one does not append the URI.
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}
}
