/*
 * Maps the report table for a content provider: it creates and seeds the table, checks requested
 * columns, and serves insert, query, delete and update for four URI kinds. A separate data lookup
 * runs each report's SQL. Rows carry an rp_is_user_definied flag that guards the write methods:
 * inserted rows always get 1 and seeded rows have 0. Delete touches only rows flagged 1, and
 * update changes name and comment only on those rows. getReportData reads a report definition from
 * one database and runs its stored or generated SQL against another, while updateTable discards
 * all rows and re-seeds.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.db.TableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Table: report<br /> Relations:<br /> Common report data
 */
public class ReportTable extends TableBase {

	/**
	 * rp_name is UNIQUE, so inserting or renaming to a name already taken violates the constraint.
	 * rt_id cascades when its report type is deleted, while trp_id is set to NULL when its
	 * template is deleted. rt_sql holds optional ready-made SQL that getReportData prefers.
	 */
	private static final String			_DDL_CREATE_TABLE							= "CREATE TABLE report (_id INTEGER PRIMARY KEY AUTOINCREMENT,rt_id INTEGER NOT NULL,trp_id INTEGER,rp_name TEXT NOT NULL,rp_comment TEXT,rp_is_user_definied INTEGER NOT NULL DEFAULT 1,rp_is_active INTEGER NOT NULL DEFAULT 1,rp_limit INTEGER NOT NULL DEFAULT 0,rt_sql TEXT,CONSTRAINT fk_report_report_type FOREIGN KEY (rt_id) REFERENCES report_type (_id) ON DELETE CASCADE,CONSTRAINT fk_report_template_report FOREIGN KEY (trp_id) REFERENCES template_report (_id) ON DELETE SET NULL,UNIQUE(rp_name))";
	private static final String			_DDL_DROP_TABLE								= "DROP TABLE IF EXISTS report";

	/**
	 * Seed values are positional in DDL order: _id, rt_id, trp_id, rp_name, rp_comment,
	 * rp_is_user_definied, rp_is_active, rp_limit, rt_sql. Each seed has rp_is_user_definied 0, so
	 * cpDelete never removes it and cpUpdate keeps its name and comment. Each also has rt_sql
	 * null, so its SQL is always generated.
	 */
	private static final String			_INSERT_INIT_DATA_DAY						= "INSERT INTO report VALUES (1, 1, 3,'rp_day_worktime_name', 'rp_day_worktime_comment',0,1,0,null);";
	private static final String			_INSERT_INIT_DATA_OVERTIME_A_WEEK			= "INSERT INTO report VALUES (2, 1, 6,'rp_overtime_a_week_name', 'rp_overtime_a_week_comment',0,1,0,null);";
	private static final String			_INSERT_INIT_DATA_OVERTIME_CURRENT_MONTH	= "INSERT INTO report VALUES (3, 3, 2,'rp_overtime_current_month_name', 'rp_overtime_current_month_comment',0,1,0,null);";
	private static final String			_INSERT_INIT_DATA_OVERTIME_LAST_MONTH		= "INSERT INTO report VALUES (4, 3, 2,'rp_overtime_last_month_name', 'rp_overtime_last_month_comment',0,1,0,null);";

	public static final String			TABLE_NAME									= "report";
	public static final String			SELECT_VIEW_NAME							= ReportTable.TABLE_NAME;
	public static final String			BASE_PATH									= "reports";
	public static final String			BASE_PATH_DATA								= "report_data";
	public static final int				_TABLE_ID									= 5060;
	public static final int				ITEMS										= ReportTable._TABLE_ID + _ITEMS_OFFSET;
	public static final int				ITEM_ID										= ReportTable._TABLE_ID + _ITEM_ID_OFFSET;
	public static final int				ACTIVE_ITEMS								= ReportTable._TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int				ACTIVE_ITEM_ID								= ReportTable._TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;
	/**
	 * Extra codes for the report data URIs, used by getReportData. The cp methods fall into their
	 * default branch for these codes and throw IllegalArgumentException; cpUpdate does so only
	 * when values remain, and cpCheckColumnsAllowed only when columns are given.
	 */
	public static final int				DATA_ITEMS									= ReportTable._TABLE_ID + 8;
	public static final int				DATA_ITEM_ID								= ReportTable._TABLE_ID + 9;

	public static final String			TABLE_PREF									= "rp";

	public static final String			COLUMN_REPORT_TYPE_ID						= "rt_id";
	public static final String			COLUMN_REPORT_TEMPLATE_ID					= "trp_id";
	public static final String			COLUMN_COMMENT								= "rp_comment";
	public static final String			COLUMN_IS_ACTIVE							= "rp_is_active";
	public static final String			COLUMN_LIMIT								= "rp_limit";
	public static final String			COLUMN_NAME									= "rp_name";
	public static final String			COLUMN_IS_USER_DEFINIED						= "rp_is_user_definied";
	public static final String			COLUMN_SQL									= "rt_sql";

	public static final String[]		COLUMN_ALL									= new String[] { BaseColumns._ID, ReportTable.COLUMN_REPORT_TYPE_ID, ReportTable.COLUMN_REPORT_TEMPLATE_ID, ReportTable.COLUMN_NAME, ReportTable.COLUMN_COMMENT, ReportTable.COLUMN_IS_USER_DEFINIED, ReportTable.COLUMN_IS_ACTIVE, ReportTable.COLUMN_LIMIT, ReportTable.COLUMN_SQL };
	public static final HashSet<String>	COLUMNS_ALLOWED								= new HashSet<String>();
	/**
	 * This is the same set instance as COLUMNS_ALLOWED, not a copy, so select and write checks
	 * accept identical columns and a change to either set changes both.
	 */
	public static final HashSet<String>	COLUMNS_ALLOWED_SELECT						= ReportTable.COLUMNS_ALLOWED;

	static {
		ReportTable.COLUMNS_ALLOWED.addAll(Arrays.asList(ReportTable.COLUMN_ALL));
	}

	// ##################################################################################################################
	// CREATE & UPDATE Table
	// ##################################################################################################################

	public ReportTable(Context context) {
		super(context);
	}

	/**
	 * Create Table
	 * 
	 * @param database
	 *            SQLiteDatabase
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(ReportTable._DDL_CREATE_TABLE);
		// INIT ---------------------------------------------------------------
		database.execSQL(ReportTable._INSERT_INIT_DATA_DAY);
		database.execSQL(ReportTable._INSERT_INIT_DATA_OVERTIME_A_WEEK);
		database.execSQL(ReportTable._INSERT_INIT_DATA_OVERTIME_CURRENT_MONTH);
		database.execSQL(ReportTable._INSERT_INIT_DATA_OVERTIME_LAST_MONTH);
	}

	/**
	 * Update Table
	 * 
	 * @param database
	 *            SQLiteDatabase
	 * @param fromVersion
	 *            int
	 * @param toVersion
	*            int
	 */
	public static void updateTable(SQLiteDatabase database, int fromVersion, int toVersion) {
		// fromVersion and toVersion are ignored: each upgrade drops the table, losing user-defined
		// reports, and rebuilds it with the four seeds.
		database.execSQL(ReportTable._DDL_DROP_TABLE);
		ReportTable.createTable(database);
	}

	// ##################################################################################################################
	// Helpers
	// ##################################################################################################################

	@Override
	public void cpCheckColumnsAllowed(int uriType, Set<String> columns, boolean isSelect) {
		// Als Defaul nehmen wir alle Spalten welche auch in der Tabelle vorhanden sind.
		if (columns != null && columns.size() > 0) {
			// Reached only with a non-empty column set; null or empty requests pass with no check
			// at all, even for an unknown URI type.
			HashSet<String> compareColumns = null;
			// isSelect only chooses between the two sets, which are one object, so both paths
			// compare against COLUMN_ALL.
			if (isSelect) {
				compareColumns = ReportTable.COLUMNS_ALLOWED_SELECT;
			} else {
				compareColumns = ReportTable.COLUMNS_ALLOWED;
			}

			// Each of the four table URI kinds checks containsAll: {rp_name, rp_limit} passes,
			// {rp_name, foo} throws with ex_illegal_columns. The data URI codes and any other code
			// throw with ex_illegal_uri.
			switch (uriType) {
				case ReportTable.ITEMS:
				case ReportTable.ITEM_ID:
				case ReportTable.ACTIVE_ITEMS:
				case ReportTable.ACTIVE_ITEM_ID:
					if (!compareColumns.containsAll(columns))
						throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_columns));
					break;

				default:
					throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}

	// ##################################################################################################################
	// Content Provider
	// ##################################################################################################################

	@Override
	public Uri cpInsert(SQLiteDatabase database, int uriType, Uri uri, ContentValues values) {
		Uri returnValue = null;
		// _id is stripped before anything else so callers cannot choose the primary key;
		// AUTOINCREMENT assigns it. The caller's ContentValues is changed in place.
		values.remove(BaseColumns._ID);
		switch (uriType) {
			case ITEMS:
				// OK
				break;

			case ACTIVE_ITEMS:
				// The active-items URI forces rp_is_active to 1; through ITEMS the caller's value
				// or the DDL default of 1 applies.
				values.put(ReportTable.COLUMN_IS_ACTIVE, 1);
				break;

			case ITEM_ID:
			case ACTIVE_ITEM_ID:
				throw new UnsupportedOperationException(this.CONTEXT.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		if (values.containsKey(BaseColumns._ID))
			values.remove(BaseColumns._ID);
		// Every provider insert is marked user-defined, which is what later lets cpDelete remove
		// the row and cpUpdate rename it.
		values.put(ReportTable.COLUMN_IS_USER_DEFINIED, 1);
		// SQLiteDatabase.insert returns -1 when the insert fails, for example on a duplicate
		// rp_name, and the method then returns null. On success, row id 7 yields the given uri
		// with /7 appended.
		long insertId = database.insert(ReportTable.TABLE_NAME, null, values);
		if (insertId > 0) {
			returnValue = Uri.withAppendedPath(uri, String.valueOf(insertId));
		}
		return returnValue;
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase database, int uriType, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortBy) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		switch (uriType) {
			case ReportTable.ITEMS:
				// OK
				break;

			case ReportTable.ITEM_ID:
				// appendWhereEscapeString quotes the last path segment, so a uri ending in 3 gives
				// _id='3', which numeric affinity on the integer column matches to row 3. The
				// builder ANDs the caller's selection with this clause.
				queryBuilder.appendWhere(BaseColumns._ID + "=");
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
				break;

			case ReportTable.ACTIVE_ITEMS:
				queryBuilder.appendWhere(ReportTable.COLUMN_IS_ACTIVE + " = 1");
				break;

			case ReportTable.ACTIVE_ITEM_ID:
				queryBuilder.appendWhere(ReportTable.COLUMN_IS_ACTIVE + " = 1" + " AND " + BaseColumns._ID + "=");
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
				break;

			default:
				throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		queryBuilder.setTables(ReportTable.TABLE_NAME);
		// No group-by or having clause is used; a null sortBy leaves the row order to SQLite.
		return queryBuilder.query(database, projections, selection, selectionArgs, null, null, sortBy);
	}

	@Override
	public int cpDelete(SQLiteDatabase database, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
		int returnValue = 0;

		switch (uriType) {
			case ITEMS:
				// Deletes are always limited to user-defined rows. The caller's selection is
				// wrapped in parentheses so an OR inside it cannot widen the match: a OR b becomes
				// rp_is_user_definied = 1 AND (a OR b).
				if (TextUtils.isEmpty(selection))
					returnValue = database.delete(TABLE_NAME, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1", null);
				else
					returnValue = database.delete(TABLE_NAME, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND (" + selection + ")", selectionArgs);
				break;

			case ITEM_ID:
				// The id comes from the parameter, not from the uri, and sqlEscapeString turns 5
				// into '5' before it is spliced into the where clause.
				id = DatabaseUtils.sqlEscapeString(id);
				if (TextUtils.isEmpty(selection))
					returnValue = database.delete(TABLE_NAME, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id, null);
				else
					returnValue = database.delete(TABLE_NAME, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
				break;

			// Deletes through the active URIs are refused.
			case ACTIVE_ITEM_ID:
			case ACTIVE_ITEMS:
				throw new UnsupportedOperationException(this.CONTEXT.getString(R.string.ex_unsupported_operation));

			default:
				throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}
		// The number of rows removed; 0 when only seeded rows matched.
		return returnValue;
	}

	@Override
	public int cpUpdate(SQLiteDatabase database, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int returnValue = 0;
		// _id and rp_is_user_definied are removed first, so an update can neither move a row's key
		// nor change its protection. If nothing else is left, the method returns 0 without
		// touching the database. values is changed in place.
		values.remove(BaseColumns._ID);
		values.remove(ReportTable.COLUMN_IS_USER_DEFINIED);
		if (values.size() > 0) {
			// The escaped last path segment is used only by the two ID branches.
			String id = DatabaseUtils.sqlEscapeString(uri.getLastPathSegment());
			switch (uriType) {
				// Each branch runs two updates and adds their counts: first all values on
				// user-defined rows, then everything except name and comment on seeded rows. For
				// {rp_name: X, rp_is_active: 0} on ITEMS, user rows get both values but seeded
				// rows only rp_is_active. With 2 user rows and the 4 seeds, the result is 6.
				case ReportTable.ITEMS:
					// Name und Kommentar nur bei User definierten Daten ändern
					if (TextUtils.isEmpty(selection)) {
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1", null);
					} else {
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND (" + selection + ")", selectionArgs);
					}
					// If only name and comment were given, nothing remains at this point, and
					// seeded rows are not updated at all.
					values.remove(ReportTable.COLUMN_NAME);
					values.remove(ReportTable.COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection))
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 0", null);
						else
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND (" + selection + ")", selectionArgs);
					}
					break;

				case ReportTable.ITEM_ID:
					// Name und Kommentar nur bei User definierten Daten ändern
					if (TextUtils.isEmpty(selection))
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id, null);
					else
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					values.remove(ReportTable.COLUMN_NAME);
					values.remove(ReportTable.COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection))
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND " + BaseColumns._ID + "=" + id, null);
						else
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					}
					break;

				// The active variants add rp_is_active = 1 to both passes, so inactive reports are
				// left alone; setting rp_is_active to 0 here deactivates the matched rows.
				case ReportTable.ACTIVE_ITEMS:
					// Name und Kommentar nur bei User definierten Daten ändern
					if (TextUtils.isEmpty(selection))
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 1", null);
					else
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND (" + selection + ")", selectionArgs);
					values.remove(ReportTable.COLUMN_NAME);
					values.remove(ReportTable.COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection))
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 0", null);
						else
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND (" + selection + ")", selectionArgs);
					}
					break;

				case ReportTable.ACTIVE_ITEM_ID:
					// Name und Kommentar nur bei User definierten Daten ändern
					if (TextUtils.isEmpty(selection))
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id, null);
					else
						returnValue = database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					values.remove(ReportTable.COLUMN_NAME);
					values.remove(ReportTable.COLUMN_COMMENT);
					if (values.size() > 0) {
						if (TextUtils.isEmpty(selection))
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND " + BaseColumns._ID + "=" + id, null);
						else
							returnValue += database.update(ReportTable.TABLE_NAME, values, ReportTable.COLUMN_IS_ACTIVE + " = 1 AND " + ReportTable.COLUMN_IS_USER_DEFINIED + " = 0" + " AND " + BaseColumns._ID + "=" + id + " AND (" + selection + ")", selectionArgs);
					}
					break;

				default:
					// Reached only when values remained; an update with nothing left returns 0
					// even for an unknown URI.
					throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}
		return returnValue;
	}

	// ##################################################################################################################
	// SQL
	// ##################################################################################################################

	/**
	 * getData
	 * 
	 * @return Cursor
	 */
	public Cursor getReportData(SQLiteDatabase dbReport, SQLiteDatabase dbData, int uriType, Uri uri, String[] projections, String selection, String[] selectionArgs, String sortBy) {

		Cursor returnValue = null;
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		String sql = null;

		// dbReport holds the report definitions and dbData the data the report SQL runs against.
		// Only the two data URI codes are accepted.
		switch (uriType) {
			case ReportTable.DATA_ITEMS:
				// Forward
				break;

			case ReportTable.DATA_ITEM_ID:
				queryBuilder.appendWhere(BaseColumns._ID + "=");
				queryBuilder.appendWhereEscapeString(uri.getLastPathSegment());
				break;

			default:
				throw new IllegalArgumentException(this.CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		queryBuilder.setTables(ReportTable.TABLE_NAME);
		// If a projection is given, it must include rt_sql and _id, because both are looked up by
		// name in the result below.
		Cursor reportData = queryBuilder.query(dbReport, projections, selection, selectionArgs, null, null, sortBy);

		// Only the first row is used; for DATA_ITEMS with several reports, that is the first in
		// sortBy order and the rest are ignored.
		if (reportData != null && reportData.moveToNext()) {
			if (!reportData.isNull(reportData.getColumnIndex(ReportTable.COLUMN_SQL))) {
				sql = reportData.getString(reportData.getColumnIndex(ReportTable.COLUMN_SQL));
			}
			// Stored SQL takes precedence. A null or blank rt_sql, as on every seed row, makes
			// ReportDefinition build the SQL from the report's id.
			if (TextHelper.isNullWhiteSpaceOrEmpty(sql)) {
				ReportDefinition report = new ReportDefinition(this.CONTEXT, reportData.getLong(reportData.getColumnIndex(BaseColumns._ID)));
				sql = report.generateReportSQL();
			}
		}
		// The definition cursor is closed before the data query runs, whether or not a row was
		// found.
		if (reportData != null)
			reportData.close();
		// Returns null when no report matched or no SQL could be obtained. Otherwise the caller
		// receives the open data cursor, whose SQL runs with no bind arguments.
		if (!TextHelper.isNullWhiteSpaceOrEmpty(sql))
			returnValue = dbData.rawQuery(sql, null);

		return returnValue;
	}

}
