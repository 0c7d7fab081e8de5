/*
 * Defines a second read-only SQLite view that totals the record view per project and start day,
 * giving summed regular and overtime durations and a working-day flag for each group. Its grouped
 * start columns reuse the record view's names, so the view selects them unchanged by name. As in
 * the record view, createTable builds the view, updateTable drops and rebuilds it, and every
 * content-provider override throws. The record view must exist before this view is queried, since
 * it reads from it by name.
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

public class VBaseReportView extends TableBase {
    public static final String BASE_PATH = "v_base_reports";
    public static final String TABLE_NAME = "view_base_report";
    public static final String TABLE_PREF = "vbrp";

    public static final String COLUMN_PROJECT_ID = "pj_id";
    public static final String COLUMN_PROJECT_NAME = "pj_name";
    public static final String COLUMN_PROJECT_COMMENT = "pj_comment";
    /**
     * Same names as the record view's start columns because the view selects and groups them by
     * bare name; renaming one side alone breaks the DDL.
     */
    public static final String COLUMN_START_DATE = "vbr_start_date";
    public static final String COLUMN_START_YEAR = "vbr_start_year";
    public static final String COLUMN_START_WEEK_YEAR = "vbr_start_week_year";
    public static final String COLUMN_START_WEEK = "vbr_start_week";
    public static final String COLUMN_START_WEEK_DAY = "vbr_start_week_day";
    public static final String COLUMN_START_MONTH = "vbr_start_month";
    public static final String COLUMN_START_DAY = "vbr_start_day";
    public static final String COLUMN_STRAT_YEAR_DAY = "vbr_start_year_day";
    /**
     * Example: a day with only a factor-0 regular record and an overtime record gives 0, since
     * neither row has both a non-zero factor and the regular type.
     */
    public static final String COLUMN_IS_WORKING_DAY = "vbrp_is_working_day";
    /**
     * Sum of the record view's regular durations: regular records of 14400 s and 3600 s for one
     * project on one day give 18000, and overtime rows add their 0.
     */
    public static final String COLUMN_SUM_DURATION = "vbrp_duration";
    public static final String COLUMN_SUM_OVERTIME_DURATION = "vbrp_overtime_duration";

    public static final String[] COLUMN_ALL = {
            _ID,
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
            COLUMN_IS_WORKING_DAY
    };
    /**
     * The same array object as COLUMN_ALL, not a copy, so a change to either is seen through both.
     */
    public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;

    public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<>();
    /**
     * The same set instance as COLUMNS_ALLOWED, so select checks and other checks share one column
     * list.
     */
    public static final HashSet<String> COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;

    /**
     * Base of this view's URI match codes, combined with the TableBase offsets in the same way as
     * the record view's base.
     */
    public static final int _TABLE_ID = 1530;
    public static final int ITEMS = _TABLE_ID + _ITEMS_OFFSET;
    public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
    public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
    public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

    public static final String SELECT_VIEW_NAME = TABLE_NAME;

    /**
     * Time type is not grouped, so all of a project's records on one day merge into a single row.
     * The record view sets the regular duration of overtime rows to 0 and the reverse, so each SUM
     * counts only its own kind. SUM skips NULLs and is NULL only when every value is NULL. _id is
     * neither grouped nor aggregated, so SQLite takes it from one of the group's rows. The
     * working-day flag is 1 when any row of the group has a non-zero factor, including negative,
     * and is not overtime; otherwise it is 0.
     */
    private static final String _DDL_CREATE_VIEW = "CREATE VIEW " + TABLE_NAME + " AS "
            + "SELECT " + _ID + ","
            + COLUMN_PROJECT_ID + ","
            + COLUMN_PROJECT_NAME + ","
            + COLUMN_PROJECT_COMMENT + ","
            + COLUMN_START_YEAR + ","
            + COLUMN_START_WEEK_YEAR + ","
            + COLUMN_START_WEEK + ","
            + COLUMN_START_WEEK_DAY + ","
            + COLUMN_START_MONTH + ","
            + COLUMN_START_DAY + ","
            + COLUMN_STRAT_YEAR_DAY + ","
            + COLUMN_START_DATE + ","
            + "SUM(" + VBaseRecordView.COLUMN_DURATION + ") AS " + COLUMN_SUM_DURATION + ","
            + "SUM(" + VBaseRecordView.COLUMN_OVERTIME_DURATION + ") AS " + COLUMN_SUM_OVERTIME_DURATION + ","
            + "MAX(ABS(" + VBaseRecordView.COLUMN_TIME_TYPE_FACTOR + ") > 0 "
            + "AND " + VBaseRecordView.COLUMN_TYPE_IS_OVERTIME + " = 0) AS " + COLUMN_IS_WORKING_DAY
            + " FROM " + VBaseRecordView.TABLE_NAME
            + " GROUP BY "
            + COLUMN_PROJECT_ID + ","
            + COLUMN_PROJECT_NAME + ","
            + COLUMN_PROJECT_COMMENT + ","
            + COLUMN_START_YEAR + ","
            + COLUMN_START_WEEK_YEAR + ","
            + COLUMN_START_WEEK + ","
            + COLUMN_START_WEEK_DAY + ","
            + COLUMN_START_MONTH + ","
            + COLUMN_START_DAY + ","
            + COLUMN_STRAT_YEAR_DAY + ","
            + COLUMN_START_DATE + ";";
    /**
     * IF EXISTS keeps the drop from failing when the view is absent, so updateTable also works on
     * a database that never had it.
     */
    private static final String _DDL_DROP_VIEW = "DROP VIEW IF EXISTS " + TABLE_NAME;

    static {
        // Runs after the static fields above in source order, so COLUMN_ALL is already set when it
        // is copied in.
        COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
    }

    public static void createTable(SQLiteDatabase db) {
        db.execSQL(_DDL_CREATE_VIEW);
    }

    /**
     * Rebuilds regardless of the version numbers; the drop must come first because createTable's
     * CREATE VIEW has no IF NOT EXISTS.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(_DDL_DROP_VIEW);
        createTable(db);
    }

    public VBaseReportView(Context context) {
        super(context);
    }

    /**
     * All provider operations and the column check throw UnsupportedOperationException with the
     * message from the inherited CONTEXT, so this view serves no provider requests.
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
