/*
 * Defines the read-only SQLite view view_base_day_report and the column names, column whitelist
 * and URI type codes that describe it. The view takes each per-project day row of view_base_report
 * and adds two derived totals. It pulls in the active work-time definition of the row's project,
 * skipping definitions of the week type, and the work-time entry for the row's weekday or for
 * weekday -1. The SQL text is assembled once when the class loads. createTable builds the view,
 * and updateTable drops and rebuilds it. VWeekReport aggregates this view, while every
 * content-provider hook here throws UnsupportedOperationException.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.WorkTimeType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * DB Klasse für die Tages-Ansicht
 */
public class VDayReport extends TableBase {

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// VIEW DDEFINITION
	private static final String _DDL_DROP_VIEW = "DROP VIEW IF EXISTS view_base_day_report";
	
	//@formatter:off
	private static final String _DDL_CREATE_VIEW =
		"CREATE VIEW view_base_day_report AS"
		+ " SELECT " 
			+ "vbrp._id AS _id,"
			+ "vbrp.pj_id AS pj_id,"
			+ "vbrp.pj_name AS pj_name,"
			+ "vbrp.pj_comment AS pj_comment,"
			+ "vbrp.vbr_start_year AS vbr_start_year,"
			+ "vbrp.vbr_start_week_year AS vbr_start_week_year,"
			+ "vbrp.vbr_start_week AS vbr_start_week,"
			+ "vbrp.vbr_start_week_day AS vbr_start_week_day,"
			+ "vbrp.vbr_start_month AS vbr_start_month,"
			+ "vbrp.vbr_start_day AS vbr_start_day,"
			+ "vbrp.vbr_start_year_day AS vbr_start_year_day,"
			+ "vbrp.vbr_start_date AS vbr_start_date,"
			+ "vbrp.vbrp_duration AS vbrp_duration,"
			+ "vbrp.vbrp_overtime_duration AS vbrp_overtime_duration,"
			
			// overall_overtime_duration: Arbeitstag mit WT: duration - wt_worktime + overtime_duration ; else: duration + overtime_duration
			+ "CASE"
				// Wenn WT definiert UND der Tag ein Arbeitstag ist
				+ " WHEN wt._id IS NOT NULL AND vbrp.vbrp_is_working_day > 0 THEN "
				// duration - wt_worktime + overtime_duration
				+ "vbrp.vbrp_duration - wt.wt_worktime + vbrp.vbrp_overtime_duration"
				// else: duration + overtime_duration
				+ " ELSE "
				+ "vbrp.vbrp_duration + vbrp.vbrp_overtime_duration"
			+ " END AS vbdrp_overall_overtime_duration," 

			+ "vbrp.vbrp_duration + vbrp.vbrp_overtime_duration AS vbdrp_overall_duration"

		+ " FROM "
			+ "view_base_report vbrp"
			// Hole die WorkTimeDefinition passend zum Projekt
			+ " LEFT OUTER JOIN work_time_definition wtd"
				+ " ON wtd.wtd_active =1"
						 + " AND wtd.pj_id = vbrp.pj_id"
						 + " AND wtd.wtd_type <> " + WorkTimeType.Week.getEnumCode()
			// Hole die WorkTime passend zur WorkTimeDefinition und der Wochentage
			+ " LEFT OUTER JOIN work_time wt"
				+ " ON wt.wtd_id = wtd._id"
						 + " AND (wt.wt_weekday = vbrp.vbr_start_week_day"
						 + " OR wt.wt_weekday = -1)";
	//@formatter:on

	public static void createTable(SQLiteDatabase db) {
		// Creates the view without IF NOT EXISTS, so this fails if view_base_day_report already
		// exists, which is why updateTable drops it first. The overtime column subtracts the
		// target work time only when a work-time entry joined and the day counts as a working day.
		// For duration 480, target 450 and overtime 30, that gives 480 - 450 + 30 = 60. With no
		// matching entry, or on a non-working day, the same row gives 480 + 30 = 510, the same
		// value as vbdrp_overall_duration.
		db.execSQL(_DDL_CREATE_VIEW);
	}

	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Dropping first lets CREATE VIEW succeed with the current SQL whatever definition was
		// stored before. IF EXISTS keeps the drop from failing on a database that never had the
		// view, and both version numbers are ignored.
		db.execSQL(_DDL_DROP_VIEW);

		createTable(db);
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// TABLE SPECIFIC
	public static final String BASE_PATH = "v_day_reports";
	/**
	 * Prefix of the two columns this view computes itself; every other column keeps the name it
	 * has in view_base_report.
	 */
	public static final String TABLE_PREF = "vbdrp";
	public static final String TABLE_NAME = "view_base_day_report";
	public static final String SELECT_VIEW_NAME = TABLE_NAME;
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_PROJECT_NAME = "pj_name";
	public static final String COLUMN_PROJECT_COMMENT = "pj_comment";
	public static final String COLUMN_START_YEAR = "vbr_start_year";
	public static final String COLUMN_START_WEEK_YEAR = "vbr_start_week_year";
	public static final String COLUMN_START_WEEK = "vbr_start_week";
	public static final String COLUMN_START_WEEK_DAY = "vbr_start_week_day";
	public static final String COLUMN_START_MONTH = "vbr_start_month";
	public static final String COLUMN_START_DAY = "vbr_start_day";
	public static final String COLUMN_STRAT_YEAR_DAY = "vbr_start_year_day";
	public static final String COLUMN_START_DATE = "vbr_start_date";
	public static final String COLUMN_SUM_DURATION = "vbrp_duration";
	public static final String COLUMN_SUM_OVERTIME_DURATION = "vbrp_overtime_duration";
	/**
	 * VWeekReport references this constant under this spelling and sums the column per week.
	 */
	public static final String COLUMN_OVERALL_OVERTIME_DUARTION = "vbdrp_overall_overtime_duration";
	public static final String COLUMN_OVERALL_DURATION = "vbdrp_overall_duration";
	/**
	 * Lists every column the view selects, _id included, and seeds the allowed-column set below.
	 */
	public static final String[] COLUMN_ALL = {
		"_id",
		COLUMN_PROJECT_ID,
		COLUMN_PROJECT_NAME,
		COLUMN_PROJECT_COMMENT,
		COLUMN_START_YEAR,
		COLUMN_START_WEEK_YEAR,
		COLUMN_START_WEEK,
		COLUMN_START_WEEK_DAY,
		COLUMN_START_MONTH,
		COLUMN_START_DAY,
		COLUMN_STRAT_YEAR_DAY,
		COLUMN_START_DATE,
		COLUMN_SUM_DURATION,
		COLUMN_SUM_OVERTIME_DURATION,
		COLUMN_OVERALL_OVERTIME_DUARTION,
		COLUMN_OVERALL_DURATION,
	};
	/**
	 * Same array instance as COLUMN_ALL, so the selectable and the listed columns cannot differ.
	 */
	public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	static {
		// Runs after COLUMN_ALL is initialised because static initialisers execute in textual
		// order.
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}
	/**
	 * Same set object as COLUMNS_ALLOWED, so changing either changes both.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	public static final int _TABLE_ID = 1500 + 40;
	/**
	 * The list code is 1500 + 40 = 1540; the single-item and active-only codes add the inherited
	 * offsets to it.
	 */
	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	public VDayReport(Context context) {
		super(context);
	}

	/**
	 * Every provider hook, including the column check, throws UnsupportedOperationException with a
	 * localized message, so this view can be neither queried nor changed through these methods.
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
