/*
 * Defines the SQLite view view_base_week_report, which groups the rows of view_base_day_report by
 * project, week year and week and sums the four duration columns. Its SQL and column constants are
 * built from VDayReport's names, so renaming a column there carries over here. Querying this view
 * needs view_base_day_report to exist. createTable builds the view, updateTable drops and rebuilds
 * it, and every content-provider hook, the column check included, throws
 * UnsupportedOperationException.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.briberix.android.worktime.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * DB Klasse für die Wochen-Ansicht
 */
public class VWeekReport extends TableBase {

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// VIEW DDEFINITION
	private static final String _DDL_DROP_VIEW = "DROP VIEW IF EXISTS view_base_week_report";
	
	//@formatter:off
	private static final String _DDL_CREATE_VIEW =
		"CREATE VIEW view_base_week_report AS"
		+ " SELECT " 
			+ "MAX(_id) AS _id,"
			+ VDayReport.COLUMN_PROJECT_ID + ","
			+ VDayReport.COLUMN_PROJECT_NAME + ","
			+ VDayReport.COLUMN_PROJECT_COMMENT + ","
			+ VDayReport.COLUMN_START_WEEK_YEAR + ","
			+ VDayReport.COLUMN_START_WEEK + ","
			+ "SUM(" + VDayReport.COLUMN_SUM_DURATION + ") AS " + VDayReport.COLUMN_SUM_DURATION + ","
			+ "SUM(" + VDayReport.COLUMN_SUM_OVERTIME_DURATION + ") AS " + VDayReport.COLUMN_SUM_OVERTIME_DURATION + ","
			+ "SUM(" + VDayReport.COLUMN_OVERALL_OVERTIME_DUARTION + ") AS " + VDayReport.COLUMN_OVERALL_OVERTIME_DUARTION + ","
			+ "SUM(" + VDayReport.COLUMN_OVERALL_DURATION + ") AS " + VDayReport.COLUMN_OVERALL_DURATION

		+ " FROM "
			+ VDayReport.TABLE_NAME

		+ " GROUP BY "
			+ VDayReport.COLUMN_PROJECT_ID + ","
			+ VDayReport.COLUMN_PROJECT_NAME + ","
			+ VDayReport.COLUMN_PROJECT_COMMENT + ","
			+ VDayReport.COLUMN_START_WEEK_YEAR + ","
			+ VDayReport.COLUMN_START_WEEK;
	//@formatter:on

	public static void createTable(SQLiteDatabase db) {
		// Each group takes MAX(_id), the largest day-row id of that project's week, as its _id.
		// Project name and comment sit in the GROUP BY, so they can be selected without
		// aggregation. For example, days with duration 480 and 300 in the same week sum to 780.
		db.execSQL(_DDL_CREATE_VIEW);
	}

	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates the view regardless of the version numbers, so the stored definition
		// matches the SQL above.
		db.execSQL(_DDL_DROP_VIEW);

		createTable(db);
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// TABLE SPECIFIC
	public static final String BASE_PATH = "v_week_reports";
	public static final String TABLE_PREF = "vbwrp";
	public static final String TABLE_NAME = "view_base_week_report";
	public static final String SELECT_VIEW_NAME = TABLE_NAME;
	/**
	 * These alias VDayReport's names because the week view keeps the day view's column names and
	 * reuses them as aliases for the sums.
	 */
	public static final String COLUMN_PROJECT_ID = VDayReport.COLUMN_PROJECT_ID;
	public static final String COLUMN_PROJECT_NAME = VDayReport.COLUMN_PROJECT_NAME;
	public static final String COLUMN_PROJECT_COMMENT = VDayReport.COLUMN_PROJECT_COMMENT;
	public static final String COLUMN_START_WEEK_YEAR = VDayReport.COLUMN_START_WEEK_YEAR;
	public static final String COLUMN_START_WEEK = VDayReport.COLUMN_START_WEEK;
	public static final String COLUMN_SUM_DURATION = VDayReport.COLUMN_SUM_DURATION;
	public static final String COLUMN_SUM_OVERTIME_DURATION = VDayReport.COLUMN_SUM_OVERTIME_DURATION;
	/**
	 * Both spellings resolve to vbdrp_overall_overtime_duration.
	 */
	public static final String COLUMN_OVERALL_OVERTIME_DURATION = VDayReport.COLUMN_OVERALL_OVERTIME_DUARTION;
	public static final String COLUMN_OVERALL_DURATION = VDayReport.COLUMN_OVERALL_DURATION;
	/**
	 * Day-level columns such as weekday or date are absent because the grouping removes them.
	 */
	public static final String[] COLUMN_ALL = {
		"_id",
		COLUMN_PROJECT_ID,
		COLUMN_PROJECT_NAME,
		COLUMN_PROJECT_COMMENT,
		COLUMN_START_WEEK_YEAR,
		COLUMN_START_WEEK,
		COLUMN_SUM_DURATION,
		COLUMN_SUM_OVERTIME_DURATION,
		COLUMN_OVERALL_OVERTIME_DURATION,
		COLUMN_OVERALL_DURATION,
	};
	/**
	 * Same array instance as COLUMN_ALL.
	 */
	public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}
	/**
	 * Same set object as COLUMNS_ALLOWED, so a read-only check would use the same names.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	public static final int _TABLE_ID = 1500 + 50;
	/**
	 * The list code is 1500 + 50 = 1550; the other three add the inherited offsets.
	 */
	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	public VWeekReport(Context context) {
		super(context);
	}

	/**
	 * Every hook throws, so no URI type reaches this view through these methods.
	 */
	@Override
	public int cpDelete(SQLiteDatabase sqlDB, String id, int _uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase sqlDB, int _uriType, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase sqlDB, int _uriType, Uri uri, String[] projection, String whereExpression, String[] whereArgs, String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase sqlDB, int _uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int _uriType, Set<String> columnList, boolean readonlyColumns) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

}
