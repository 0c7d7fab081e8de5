/*
 * Opens the app's SQLite database, builds its tables and other objects on first creation, and
 * passes version upgrades to DbMigrationHelper. It enables foreign keys on writable connections
 * and holds the fixed US-locale formats used to read stored dates and times.
 */
package de.briberix.android.worktime.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DbHelper extends SQLiteOpenHelper {
	// Default Konstanten
	private final static String DB_DATE_TIME_PATTERN = "yyyy-MM-dd'T'HH:mm";
	/**
	 * The date-time pattern has a literal T and no seconds, while the time-only pattern does
	 * include seconds.
	 */
	private final static String DB_DATE_PATTERN = "yyyy-MM-dd";
	private final static String DB_TIME_PATTERN = "HH:mm:ss";

	// Konstanten fuer SimpleDateFormat
	public final static SimpleDateFormat DB_DATETIME_FROMAT = new SimpleDateFormat(DB_DATE_TIME_PATTERN, Locale.US);
	public final static SimpleDateFormat DB_DATE_FROMAT = new SimpleDateFormat(DB_DATE_PATTERN, Locale.US);
	public final static SimpleDateFormat DB_TIME_FROMAT = new SimpleDateFormat(DB_TIME_PATTERN, Locale.US);

	// Datenbankkonstanten
	private final static int DATABASE_VERSION = 13;
	private static final String DATABASE_NAME = "worktimedb.db";

	// Referenz auf Context
	private final Context _Context;

	/**
	 * SQLiteOpenHelper compares DATABASE_VERSION with the stored version and calls onUpgrade when
	 * the stored one is lower.
	 */
	public DbHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_Context = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Runs only when the database file does not exist yet, and creates the objects in the
		// order listed.
		ProjectTable.createTable(db);
		TimeTypeTable.createTable(db);
		PauseGraduationTable.createTable(db);
		WorkTimeDefinitionTable.createTable(db);
		WorkTimeTable.createTable(db);
		TimeRecordTable.createTable(db);
		VBaseRecordView.createTable(db);
		VRecordView.createTable(db);
		VBaseReportView.createTable(db);
		VDayReport.createTable(db);
		VWeekReport.createTable(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		DbMigrationHelper.updateDb(_Context, db, oldVersion, newVersion);
	}

	@Override
	public void onOpen(final SQLiteDatabase db) {
		super.onOpen(db);
		if (!db.isReadOnly()) {
			// Enable foreign key constraints
			db.execSQL("PRAGMA foreign_keys=ON;");
		}
	}
}
