/*
 * Defines the SQLite table that stores sort entries for reports: each row links a report to one of
 * its report columns, with a position and a direction flag. createTable builds the table and seeds
 * five rows. updateTable drops and rebuilds it, so whatever rows exist are replaced by the seeds,
 * whatever the versions. Every content-provider hook throws UnsupportedOperationException, so
 * provider calls routed to this table are refused.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ReportSortTable extends TableBase {

	/**
	 * Both foreign keys cascade on delete, so removing a report or a report column removes its
	 * sort rows, provided SQLite foreign key enforcement is on for the connection. rso_order
	 * defaults to 0 and rso_asc to 1.
	 */
	private static final String	_DDL_CREATE_TABLE			= "CREATE TABLE report_sort (_id INTEGER PRIMARY KEY AUTOINCREMENT,rp_id INTEGER NOT NULL,rc_id INTEGER NOT NULL,rso_order INTEGER NOT NULL DEFAULT 0,rso_asc INTEGER NOT NULL DEFAULT 1,CONSTRAINT fk_report_sort_report FOREIGN KEY (rp_id) REFERENCES report (_id) ON DELETE CASCADE,CONSTRAINT fk_report_sort_report_column FOREIGN KEY (rc_id) REFERENCES report_column (_id) ON DELETE CASCADE)";
	private static final String	_DDL_DROP_TABLE				= "DROP TABLE IF EXISTS report_sort";
	/**
	 * Seed values are positional in DDL column order: _id, rp_id, rc_id, rso_order, rso_asc. Row 1
	 * sorts report 1 by report column 4 at position 1 with rso_asc 0. Report 1 gets positions 1 to
	 * 3 and report 2 gets positions 1 and 2. Because the _id values are explicit, running the
	 * seeds on a table that already holds them fails on the primary key.
	 */
	private static final String	_INSERT_INIT_DATA_1_YEAR	= "INSERT INTO report_sort VALUES (1, 1, 4, 1,0);";
	private static final String	_INSERT_INIT_DATA_1_MONTH	= "INSERT INTO report_sort VALUES (2, 1, 6, 2,0);";
	private static final String	_INSERT_INIT_DATA_1_DAY		= "INSERT INTO report_sort VALUES (3, 1, 8, 3,0);";
	private static final String	_INSERT_INIT_DATA_2_YEAR	= "INSERT INTO report_sort VALUES (4, 2, 5, 1,0);";
	private static final String	_INSERT_INIT_DATA_2_WEEK	= "INSERT INTO report_sort VALUES (5, 2, 7, 2,0);";

	public static final String	TABLE_NAME					= "report_sort";
	public static final String	BASE_PATH					= "report_sorts";
	/**
	 * The URI type codes are this base id plus the offsets inherited from TableBase, giving each
	 * of the four URI kinds its own code.
	 */
	public static final int		_TABLE_ID					= 5100;
	public static final int		ITEMS						= _TABLE_ID + _ITEMS_OFFSET;
	public static final int		ITEM_ID						= _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int		ACTIVE_ITEMS				= _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int		ACTIVE_ITEM_ID				= _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	public static final String	TABLE_PREF					= "rso";

	public static final String	COLUMN_REPORT_ID			= "rp_id";
	public static final String	COLUMN_REPORT_COLUMN_ID		= "rc_id";
	public static final String	COLUMN_ORDER				= "rso_order";
	public static final String	COLUMN_ASC					= "rso_asc";

	public static final String[]	COLUMN_ALL				= new String[] { BaseColumns._ID, COLUMN_REPORT_ID, COLUMN_REPORT_COLUMN_ID, COLUMN_ORDER, COLUMN_ASC };
	/**
	 * Filled from COLUMN_ALL in the static block when the class loads. It is a public mutable set,
	 * so anything added to it elsewhere widens the allowed columns.
	 */
	public static final HashSet<String> COLUMNS_ALLOWED		= new HashSet<String>();

	static {
		ReportSortTable.COLUMNS_ALLOWED.addAll(Arrays.asList(ReportSortTable.COLUMN_ALL));
	}

	// ##################################################################################################################
	// CREATE & UPDATE Table
	// ##################################################################################################################

	public ReportSortTable(Context context) {
		super(context);
	}

	/**
	 * Create Table
	 * 
	 * @param database
	 *            SQLiteDatabase
	 */
	public static void createTable(SQLiteDatabase database) {
		// The table must exist before the seed inserts run. With foreign key enforcement on,
		// report rows 1 and 2 and report_column rows 4 to 8 must already exist.
		database.execSQL(ReportSortTable._DDL_CREATE_TABLE);
		database.execSQL(ReportSortTable._INSERT_INIT_DATA_1_YEAR);
		database.execSQL(ReportSortTable._INSERT_INIT_DATA_1_MONTH);
		database.execSQL(ReportSortTable._INSERT_INIT_DATA_1_DAY);
		database.execSQL(ReportSortTable._INSERT_INIT_DATA_2_YEAR);
		database.execSQL(ReportSortTable._INSERT_INIT_DATA_2_WEEK);
	}

	/**
	 * Update Table
	 * 
	 * @param database
	 *            SQLiteDatabase
	 * @param fromVersion
	 * @param toVersion
	*/
	public static void updateTable(SQLiteDatabase database, int fromVersion, int toVersion) {
		// The versions are not inspected: every upgrade drops the table and re-runs createTable,
		// so changed sort rows are lost and the five seeds come back.
		database.execSQL(ReportSortTable._DDL_DROP_TABLE);
		ReportSortTable.createTable(database);
	}

	// ##################################################################################################################
	// Helpers
	// ##################################################################################################################

	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> columns, boolean isSelect) {
		// Column checks are refused outright, like every provider operation below; the exception
		// message comes from the string resources.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	// ##################################################################################################################
	// Content Provider
	// ##################################################################################################################

	@Override
	public Uri cpInsert(SQLiteDatabase database, int uriType, Uri uri, ContentValues values) {
		// Provider inserts are refused; rows in this file come only from the seed SQL in
		// createTable.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase database, int uriType, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortBy) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpDelete(SQLiteDatabase database, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpUpdate(SQLiteDatabase database, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

}
