/*
 * Opens the wtt_reporting.db SQLite database at version 5. It creates all reporting tables on
 * first use, hands upgrades to ReportDbMigrationHelper and turns on foreign key checks each time a
 * writable connection opens. Callers such as ReportWhere create a helper, take a database from it
 * and close both when done.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Helper-Class to create the database.
 */
public class ReportingDBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "wtt_reporting.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored and the new
     * version on the next open.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Date and time pattern for DB access.
     */
    private static final String DB_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm";
    /**
     * Date pattern for DB access.
     */
    private static final String DB_DATE_PATTERN = "yyyy-MM-dd";
    /**
     * Time pattern for DB access.
     */
    private static final String DB_TIME_PATTERN = "HH:mm:ss";
    /**
     * Locale.US keeps the formatted digits and separators the same whatever the device language
     * is.
     */
    public static final SimpleDateFormat DB_DATETIME_FROMAT = new SimpleDateFormat(DB_DATE_TIME_PATTERN, Locale.US);
    public static final SimpleDateFormat DB_DATE_FROMAT = new SimpleDateFormat(DB_DATE_PATTERN, Locale.US);
    public static final SimpleDateFormat DB_TIME_FROMAT = new SimpleDateFormat(DB_TIME_PATTERN, Locale.US);

    /**
     * Day view name.
     */
    public static final String REPORTING_VIEW_NAME = "view_base_day_report";

    /**
     * Week view name.
     */
    public static final String REPORTING_WEEK_VIEW_NAME = "view_base_week_report";

    /**
     * Internal used context.
     */
    private final Context _Context;

    /**
     * Constructor.
     *
     * @param context The application context.
     */
    public ReportingDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this._Context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // report_column, where_condition, dynamic_value and report are created before
        // report_where, whose foreign keys point at them.
        ColumnFunctionTable.createTable(db);
        ReportTypeTable.createTable(db);
        WhereConditionTable.createTable(db);
        DynamicValuesTable.createTable(db);
        ReportColumnTable.createTable(db);
        ReportTable.createTable(db);
        ReportSelectTable.createTable(db);
        ReportGroupTable.createTable(db);
        ReportWhereTable.createTable(db);
        ReportSortTable.createTable(db);
        TemplateReportTable.createTable(db);
        TemplateReportSelectTable.createTable(db);
        TemplateReportGroupTable.createTable(db);
        TemplateReportSortTable.createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        ReportDbMigrationHelper.updateDb(this._Context, db, oldVersion, newVersion);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly()) {
            // Enable foreign key constraints
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }
}
