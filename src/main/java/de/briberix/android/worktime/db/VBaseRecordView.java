/*
 * Defines a read-only SQLite view of finished work-time records: each time_record row is joined
 * with its project and time type, its start is split into date, time and calendar parts, and it
 * gets four durations in seconds weighted by the type factor. createTable builds the view and
 * updateTable drops and rebuilds it; both run SQL directly on the given database. Every
 * content-provider override throws, so this class serves no provider requests, and the report view
 * reads the view by name.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import static android.provider.BaseColumns._ID;

import de.briberix.android.worktime.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class VBaseRecordView extends TableBase {
	public static final String BASE_PATH = "v_base_records";
	public static final String TABLE_NAME = "view_base_record";
	public static final String TABLE_PREF = "vbr";
	
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_PROJECT_NAME = "pj_name";
	public static final String COLUMN_PROJECT_COMMENT = "pj_comment";
	public static final String COLUMN_TIME_TYPE_ID = "tt_id";
	public static final String COLUMN_TIME_TYPE_NAME = "tt_name";
	public static final String COLUMN_TIME_TYPE_COMMENT = "tt_comment";
	public static final String COLUMN_TIME_TYPE_FACTOR = "tt_factor";
	public static final String COLUMN_TYPE_IS_OVERTIME = "tt_is_overtime";
	public static final String COLUMN_START_DATE_TIME = "vbr_start_date_time";
	public static final String COLUMN_START_DATE = "vbr_start_date";
	public static final String COLUMN_START_TIME = "vbr_start_time";
    public static final String COLUMN_START_YEAR = "vbr_start_year";
    public static final String COLUMN_START_WEEK_YEAR = "vbr_start_week_year";
    public static final String COLUMN_START_WEEK = "vbr_start_week";
    /**
     * Filled from STRFTIME('%w'), so 0 is Sunday and 6 is Saturday, unlike the Monday-based ISO
     * week held in the two columns above.
     */
    public static final String COLUMN_START_WEEK_DAY = "vbr_start_week_day";
    public static final String COLUMN_START_MONTH = "vbr_start_month";
    public static final String COLUMN_START_DAY = "vbr_start_day";
    public static final String COLUMN_STRAT_YEAR_DAY = "vbr_start_year_day";
	public static final String COLUMN_END_DATE_TIME = "vbr_end_date_time";
	public static final String COLUMN_END_DATE = "vbr_end_date";
	public static final String COLUMN_END_TIME = "vbr_end_time";
	public static final String COLUMN_RECORD_COMMENT = "tr_comment";
	/**
	 * Whole seconds from start to end with the pause included, multiplied by the time-type factor
	 * and truncated to an integer; 0 when the type is overtime.
	 */
	public static final String COLUMN_TOTAL_DURATION = "vbr_total_duration";
	/**
	 * Overtime counterpart of the total for types with tt_is_overtime = 1; regular rows get 0 here
	 * and overtime rows get 0 in the regular columns, so adding both kinds never counts a record
	 * twice.
	 */
	public static final String COLUMN_TOTAL_OVERTIME_DURATION = "vbr_total_overtime_duration";
	/**
	 * The span minus the pause, then times the factor: 08:00 to 12:30 is 16200 s, less a 1800 s
	 * pause is 14400, and a factor of 1.5 gives 21600. A negative factor gives a negative
	 * duration.
	 */
	public static final String COLUMN_DURATION = "vbr_duration";
	/**
	 * Pause-subtracted overtime duration; a type flag other than 0 or 1 leaves this and every
	 * other duration column at 0.
	 */
	public static final String COLUMN_OVERTIME_DURATION = "vbr_overtime_duration";
	/**
	 * Subtracted directly from a difference of epoch seconds, so the durations are only right when
	 * this is stored in seconds.
	 */
	public static final String COLUMN_PAUSE_DURATION = "tr_pause_duration";
	
	/**
	 * Every column the view produces, 28 in all with _ID; the DDL below must use the same names.
	 */
	public static final String[] COLUMN_ALL = {
			_ID,
			COLUMN_PROJECT_ID,
			COLUMN_PROJECT_NAME,
			COLUMN_PROJECT_COMMENT,
			COLUMN_TIME_TYPE_ID,
			COLUMN_TIME_TYPE_NAME,
			COLUMN_TIME_TYPE_COMMENT,
			COLUMN_TIME_TYPE_FACTOR,
			COLUMN_TYPE_IS_OVERTIME,
			COLUMN_START_DATE_TIME,
			COLUMN_START_DATE,
			COLUMN_START_TIME,
			COLUMN_START_YEAR,
			COLUMN_START_WEEK_YEAR,
			COLUMN_START_WEEK,
			COLUMN_START_WEEK_DAY,
			COLUMN_START_MONTH,
			COLUMN_START_DAY,
            COLUMN_STRAT_YEAR_DAY,
			COLUMN_END_DATE_TIME,
			COLUMN_END_DATE,
			COLUMN_END_TIME,
			COLUMN_PAUSE_DURATION,
			COLUMN_RECORD_COMMENT,
			COLUMN_TOTAL_DURATION,
			COLUMN_DURATION,
			COLUMN_TOTAL_OVERTIME_DURATION,
			COLUMN_OVERTIME_DURATION
	};

	/**
	 * Set form of COLUMN_ALL for membership checks, filled by the static block below after
	 * COLUMN_ALL, since static initialisers run in source order.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<>();

	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}
	
	/**
	 * Base of this view's URI match codes; each constant below adds one of the offsets inherited
	 * from TableBase.
	 */
	public static final int _TABLE_ID = 1510;
	public static final int ITEMS = _TABLE_ID + _ITEMS_OFFSET;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;
	
	/**
	 * Records with no end time, or one that is blank after trimming, are left out, so a running
	 * record never appears; the inner joins also drop records whose project or time type row is
	 * missing. The ISO week moves to the Thursday of the week: 2021-01-01, a Friday, goes back to
	 * 2020-12-29 and forward to Thursday 2020-12-31, day 366, and (366 - 1) / 7 + 1 in integer
	 * division gives week 53 of 2020. A record that runs past midnight keeps the date parts of its
	 * start.
	 */
	private static final String _DDL_CREATE_VIEW = "CREATE VIEW " + TABLE_NAME + " AS "
			+ "SELECT tr._id AS " + _ID + ", "
			+ "tr.pj_id AS " + COLUMN_PROJECT_ID + ", "
			+ "pj.pj_name AS " + COLUMN_PROJECT_NAME + ", "
			+ "pj.pj_comment AS " + COLUMN_PROJECT_COMMENT + ","
			+ "tr.tt_id AS " + COLUMN_TIME_TYPE_ID + ", "
			+ "tt.tt_name AS " + COLUMN_TIME_TYPE_NAME + ", "
			+ "tt.tt_comment AS " + COLUMN_TIME_TYPE_COMMENT + ", "
			+ "tt.tt_factor AS " + COLUMN_TIME_TYPE_FACTOR + ", "
			+ "tt.tt_is_overtime AS " + COLUMN_TYPE_IS_OVERTIME + ","
			+ "tr.tr_start_time AS " + COLUMN_START_DATE_TIME + ", "
			+ "DATE(tr.tr_start_time) AS " + COLUMN_START_DATE + ", "
			+ "TIME(tr.tr_start_time) AS " + COLUMN_START_TIME + ","
			+ "CAST ( STRFTIME('%Y', tr.tr_start_time) AS INTEGER ) AS " + COLUMN_START_YEAR + ","
            // ISO 8601 week: a week and its year are those of the week's Thursday
            + "CAST ( STRFTIME('%Y', tr.tr_start_time, '-3 days', 'weekday 4') AS INTEGER ) AS " + COLUMN_START_WEEK_YEAR + ","
            + "CAST ( ( STRFTIME('%j', tr.tr_start_time, '-3 days', 'weekday 4') - 1 ) / 7 + 1 AS INTEGER "
                    + ") AS " + COLUMN_START_WEEK + ","
            + "CAST ( STRFTIME('%w', tr.tr_start_time) AS INTEGER ) AS " + COLUMN_START_WEEK_DAY + ","
            + "CAST ( STRFTIME('%m', tr.tr_start_time) AS INTEGER ) AS " + COLUMN_START_MONTH + ","
            + "CAST ( STRFTIME('%d', tr.tr_start_time) AS INTEGER ) AS " + COLUMN_START_DAY + ","
            + "CAST ( STRFTIME('%j', tr.tr_start_time) AS INTEGER ) AS " + COLUMN_STRAT_YEAR_DAY + ","
			+ "tr.tr_end_time AS " + COLUMN_END_DATE_TIME + ", "
			+ "DATE(tr.tr_end_time) AS " + COLUMN_END_DATE + ", "
			+ "TIME(tr.tr_end_time) AS " + COLUMN_END_TIME + ","
			+ "tr.tr_pause_duration AS " + COLUMN_PAUSE_DURATION + ", "
			+ "tr.tr_comment AS " + COLUMN_RECORD_COMMENT + ","
			+ "CASE "
			+ "WHEN tt.tt_is_overtime = 0 "
			+ "THEN CAST (( "
			+ "CAST ( STRFTIME('%s', tr.tr_end_time) AS INTEGER ) "
			+ "-"
			+ "CAST ( STRFTIME('%s', tr.tr_start_time) AS INTEGER )"
			+ ") * tt.tt_factor AS INTEGER ) "
			+ "ELSE CAST (0 AS INTEGER) "
			+ "END AS " + COLUMN_TOTAL_DURATION + ","
			+ "CASE "
			+ "WHEN tt.tt_is_overtime = 0 "
			+ "THEN CAST ("
			+ "(( "
			+ "CAST ( STRFTIME('%s', tr.tr_end_time) AS INTEGER ) "
			+ "-"
			+ "CAST ( STRFTIME('%s', tr.tr_start_time) AS INTEGER )"
			+ ") - tr.tr_pause_duration"
			+ " ) * tt.tt_factor"
			+ " AS INTEGER ) "
			+ "ELSE CAST (0 AS INTEGER) "
			+ "END AS " + COLUMN_DURATION + ","
			+ "CASE "
			+ "WHEN tt.tt_is_overtime = 1 "
			+ "THEN CAST (( "
			+ "CAST ( STRFTIME('%s', tr.tr_end_time) AS INTEGER ) "
			+ "-"
			+ "CAST ( STRFTIME('%s', tr.tr_start_time) AS INTEGER )"
			+ ") * tt.tt_factor AS INTEGER ) "
			+ "ELSE CAST (0 AS INTEGER) "
			+ "END AS " + COLUMN_TOTAL_OVERTIME_DURATION + ","
			+ "CASE "
			+ "WHEN tt.tt_is_overtime = 1 "
			+ "THEN CAST ("
			+ "(( "
			+ "CAST ( STRFTIME('%s', tr.tr_end_time) AS INTEGER ) "
			+ "-"
			+ "CAST ( STRFTIME('%s', tr.tr_start_time) AS INTEGER )"
			+ ") - tr.tr_pause_duration"
			+ " ) * tt.tt_factor"
			+ " AS INTEGER ) "
			+ "ELSE CAST (0 AS INTEGER) "
			+ "END AS " + COLUMN_OVERTIME_DURATION + " "
			+ "FROM time_record tr "
			+ "INNER JOIN projects pj ON pj._id = tr.pj_id "
			+ "INNER JOIN time_type tt ON tt._id = tr.tt_id "
			+ "WHERE tr.tr_end_time NOT NULL "
            + "AND TRIM(tr.tr_end_time) <> ''";
	private static final String _DDL_DROP_VIEW = "DROP VIEW IF EXISTS " + TABLE_NAME;

	public VBaseRecordView(Context context) {
		super(context);
	}

	/**
	 * Plain CREATE VIEW without IF NOT EXISTS, so it fails when the view already exists;
	 * updateTable drops it first.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(_DDL_CREATE_VIEW);
	}

	/**
	 * Ignores both version numbers and always rebuilds, so any change to the DDL reaches existing
	 * databases; the drop must come first or the create would fail.
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.execSQL(_DDL_DROP_VIEW);
		createTable(database);
	}
	
	/**
	 * Every provider operation, including the column check, throws UnsupportedOperationException
	 * with the localized message from the inherited CONTEXT, so the view is neither written nor
	 * queried through these paths.
	 */
	@Override
	public int cpDelete(SQLiteDatabase database, String id, int matchId, Uri uri, String whereClause, String[] whereArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Uri cpInsert(SQLiteDatabase database, int matchId, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase database, int matchId, Uri uri, String[] columns, String whereClause, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase database, int matchId, Uri uri, ContentValues values, String whereClause, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int matchId, Set<String> projection, boolean forSelect) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

}
