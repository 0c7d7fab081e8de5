/*
 * Translates content-provider requests for work time definition rows into SQLite statements on the
 * work_time_definition table, while reads go through a view that joins each row with its project's
 * name and comment. A match code from the caller picks one of four URI shapes: all rows, one row
 * by id, active rows, or one active row. The active shapes put a wtd_active = 1 condition in front
 * of any caller selection. Inserts and updates fill the type display name from the numeric type
 * before writing, and the column sets built at class load let cpCheckColumnsAllowed reject unknown
 * column names.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.WorkTimeType;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WorkTimeDefinitionTable extends TableBase {

	/*
	 * Table
	 */
	public static final String TABLE_NAME = "work_time_definition";
	/**
	 * Alias for work_time_definition inside the select view, so the join can tell its columns
	 * apart from those of projects.
	 */
	public static final String TABLE_PREF = "wtd";

	/*
	 * View
	 */
	public static final String SELECT_VIEW_NAME = "view_work_time_definition";

	/*
	 * Here columns
	 */
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_TYPE = "wtd_type";
	public static final String COLUMN_TYPE_NAME = "wtd_type_name";
	/**
	 * The column defaults to 1, and the ACTIVE_* URI shapes filter on it or force it to 1.
	 */
	public static final String COLUMN_IS_ACTIVE = "wtd_active";

	/*
	 * View columns
	 */
	public static final String COLUMN_SELECT_PROJECT_NAME = "pj_name";
	/**
	 * These names exist only in the view, so they can appear in a projection but not among the
	 * table's writable columns.
	 */
	public static final String COLUMN_SELECT_PROJECT_COMMENT = "pj_comment";

	/*
	 * Path
	 */
	public static final String BASE_PATH = "work_time_definitions";

	/*
	 * ContentProvider UriMatcher const
	 */
	public static final int _TABLE_ID = 40;
	/**
	 * table path
	 */
	public static final int ITEMS = _TABLE_ID;
	/**
	 * table row
	 */
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	/**
	 * active items
	 */
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	/**
	 * active item row
	 */
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	/**
	 * DDL CREATE TABLE
	 */
	private static final String _DDL_CREATE_TABLE = new StringBuilder()
			.append("CREATE TABLE ").append(TABLE_NAME).append(" (")
			.append(BaseColumns._ID)
			.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")

			// work time definition project id
			.append(COLUMN_PROJECT_ID).append(" INTEGER NOT NULL,")

			// work time definitions type (day, week, weekday)
			.append(COLUMN_TYPE).append(" INTEGER NOT NULL,")

			// display name type (day, week, weekday)
			.append(COLUMN_TYPE_NAME).append(" TEXT NOT NULL,")

			// work time definition status (active/deleted)
			.append(COLUMN_IS_ACTIVE).append(" INTEGER NOT NULL DEFAULT 1,")

			// project constraint
			.append("CONSTRAINT ").append(TABLE_NAME).append("_")
			.append("projects").append(" FOREIGN KEY (")
			.append(COLUMN_PROJECT_ID).append(") REFERENCES ")
			.append("projects").append(" (")
			.append(BaseColumns._ID).append(") ON DELETE CASCADE")

			.append(")").toString();

	/**
	 * DDL DROP TABLE
	 */
	private static final String _DDL_DROP_TABLE = new StringBuilder()
			.append("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();

	/**
	 * DDL CREATE SELECT VIEW
	 */
	private static final String _DDL_CREATE_SELECT_VIEW = new StringBuilder()
			.append("CREATE VIEW IF NOT EXISTS ").append(SELECT_VIEW_NAME)
			.append(" AS").append(" SELECT ").append(TABLE_PREF).append(".*,")
			.append("pj").append(".")
			.append("pj_name").append(" AS ")
			.append(COLUMN_SELECT_PROJECT_NAME).append(",")
			.append("pj").append(".")
			.append("pj_comment").append(" AS ")
			.append(COLUMN_SELECT_PROJECT_COMMENT)
			.append(" FROM ").append(TABLE_NAME).append(" ").append(TABLE_PREF)
			.append(" INNER JOIN ").append("projects").append(" ")
			.append("pj").append(" ON ")
			.append("pj").append(".")
			.append(BaseColumns._ID).append(" = ").append(TABLE_PREF)
			.append(".").append(COLUMN_PROJECT_ID).toString();

	/**
	 * DDL DROP SELECT VIEW
	 */
	private static final String _DDL_DROP_SELECT_VIEW = new StringBuilder()
			.append("DROP VIEW IF EXISTS ").append(SELECT_VIEW_NAME)
			.toString();

	/*
	 * all columns
	 */
	public final static String[] COLUMN_ALL = new String[] { BaseColumns._ID,
			COLUMN_PROJECT_ID, COLUMN_TYPE, COLUMN_TYPE_NAME, COLUMN_IS_ACTIVE };

	/*
	 * all columns for select
	 */
	public final static String[] COLUMN_ALL_SELECT = new String[] {
			BaseColumns._ID, COLUMN_PROJECT_ID, COLUMN_TYPE, COLUMN_TYPE_NAME,
			COLUMN_IS_ACTIVE, COLUMN_SELECT_PROJECT_NAME,
			COLUMN_SELECT_PROJECT_COMMENT };

	/**
	 * Holds all columns of table work_time_definition
	 */
	public static final HashSet<String> COLUMNS_ALLOWED;

	/**
	 * Holds all columns of the select view of work_time_definition
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;

	static {
		// Filling sets from the arrays lets cpCheckColumnsAllowed test a whole request with one
		// containsAll call; the select set adds the two project columns of the view.
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));

		COLUMNS_ALLOWED_SELECT = new HashSet<String>();
		COLUMNS_ALLOWED_SELECT.addAll(Arrays.asList(COLUMN_ALL_SELECT));
	}

	/**
	 * create table
	 * 
	 * @param database
	 */
	public static void createTable(SQLiteDatabase database) {
		// The view reads from this table, so the table is created first.
		database.execSQL(_DDL_CREATE_TABLE);
		database.execSQL(_DDL_CREATE_SELECT_VIEW);
	}

	/**
	 * update table
	 * 
	 * @param database
	 * @param oldVersion
	 * @param newVersion
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion,
			int newVersion) {

		// drop select view and table
		database.execSQL(_DDL_DROP_SELECT_VIEW);
		// The view is dropped before the table it reads from; recreating discards every stored
		// definition, whatever the two version numbers are.
		database.execSQL(_DDL_DROP_TABLE);

		// recreate table and select view
		createTable(database);

	}

	/**
	 * Constructor for database
	 * 
	 * @param context
	 *            Context of application
	 */
	public WorkTimeDefinitionTable(Context context) {
		super(context);
	}

	/**
	 * Deletes rows and returns how many went, taking the row id from the caller rather than the
	 * URI. Fixed conditions come before the caller's selection, e.g. ACTIVE_ITEM_ID with id 7 and
	 * selection "wtd_type = ?" gives "wtd_active = 1 AND _id=7 AND wtd_type = ?". selectionArgs
	 * are passed only with a non-empty selection.
	 */
	@Override
	public int cpDelete(SQLiteDatabase database, String id, int uriType,
			Uri uri, String selection, String[] selectionArgs) {

		int rowsDeleted = 0;

		switch (uriType) {
		case ITEMS:
			// On the plain table shape a null selection removes every row.
			rowsDeleted = database.delete(TABLE_NAME, selection, selectionArgs);
			break;
		case ITEM_ID:
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(TABLE_NAME, BaseColumns._ID
						+ "=" + id, null);
			} else {
				rowsDeleted = database.delete(TABLE_NAME, BaseColumns._ID
						+ "=" + id + " AND " + selection, selectionArgs);
			}
			break;
		case ACTIVE_ITEMS:
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(TABLE_NAME, COLUMN_IS_ACTIVE
						+ " = 1", null);
			} else {
				rowsDeleted = database.delete(TABLE_NAME, COLUMN_IS_ACTIVE
						+ " = 1 AND " + selection, selectionArgs);
			}
			break;
		case ACTIVE_ITEM_ID:

			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = database.delete(TABLE_NAME, COLUMN_IS_ACTIVE
						+ " = 1 AND " + BaseColumns._ID + "=" + id, null);
			} else {
				rowsDeleted = database.delete(TABLE_NAME, COLUMN_IS_ACTIVE
						+ " = 1 AND " + BaseColumns._ID + "=" + id + " AND "
						+ selection, selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException(CONTEXT
					.getString(R.string.ex_illegal_uri)
					+ uri);
		}

		return rowsDeleted;
	}

	/**
	 * Inserts one row and returns the passed URI with the new id appended as a path segment, e.g.
	 * id 12 adds "/12"; it returns null when the insert yields no positive id.
	 */
	@Override
	public Uri cpInsert(SQLiteDatabase database, int uriType, Uri uri,
			ContentValues values) {

		// A type equal to Day's code gets Day's translation, one equal to Week's code gets Week's,
		// and any other value gets WeekDay's. This runs before the URI is checked, so the caller's
		// ContentValues stay changed even when the URI is rejected below.
		if (values.containsKey(COLUMN_TYPE)) {
			// TODO is this elegant?
			values.put(
					COLUMN_TYPE_NAME,
					values.getAsInteger(COLUMN_TYPE) == WorkTimeType.Day
							.getEnumCode() ? WorkTimeType.Day.getTranslate()
							: values.getAsInteger(COLUMN_TYPE) == WorkTimeType.Week
									.getEnumCode() ? WorkTimeType.Week
									.getTranslate() : WorkTimeType.WeekDay
									.getTranslate());
		}

		Uri uriReturn = null;

		long id = 0;

		values.remove(BaseColumns._ID);

		switch (uriType) {
		case ITEMS:
			break;
		case ACTIVE_ITEMS:
			// The active shape forces the new row active; the plain shape leaves the flag to the
			// caller or the column default of 1.
			values.put(COLUMN_IS_ACTIVE, 1);
			break;
		case ITEM_ID:
		// The row id of a new row is not known until the insert returns, so single-row URIs are
		// refused.
		case ACTIVE_ITEM_ID:
			// not allowed on item uri
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		default:
			throw new IllegalArgumentException(CONTEXT
					.getString(R.string.ex_illegal_uri)
					+ uri);
		}

		id = database.insert(TABLE_NAME, null, values);

		if (id > 0)
			uriReturn = Uri.withAppendedPath(uri, String.valueOf(id));

		return uriReturn;
	}

	/**
	 * Queries the select view, so each result carries its project's name and comment, and the
	 * inner join leaves out definitions whose project row is missing. The builder's fixed where
	 * part is combined with the caller's selection; for ACTIVE_ITEM_ID with a URI ending in "5" it
	 * reads "wtd_active = 1 AND _id=5".
	 */
	@Override
	public Cursor cpQuery(SQLiteDatabase database, int uriType, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (uriType) {
		case ITEMS:
			break;
		case ACTIVE_ITEMS:
			queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1");
			break;
		case ACTIVE_ITEM_ID:
			// The two appendWhere pieces are concatenated, which is why this one ends with " AND
			// ".
			queryBuilder.appendWhere(COLUMN_IS_ACTIVE + " = 1 AND ");
			queryBuilder
					.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			break;
		case ITEM_ID:
			queryBuilder
					.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException(CONTEXT
					.getString(R.string.ex_illegal_uri)
					+ uri);
		}

		// database view
		queryBuilder.setTables(SELECT_VIEW_NAME);

		return queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Updates rows and returns how many changed; unlike cpDelete, the row id comes from the URI's
	 * last path segment. Where clauses are built as in cpDelete.
	 */
	@Override
	public int cpUpdate(SQLiteDatabase database, int uriType, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {

		int rowsUpdated = 0;

		values.remove(BaseColumns._ID);

		// Same mapping as in cpInsert, so changing the type renames the row's display name too.
		if (values.containsKey(COLUMN_TYPE)) {
			// TODO is this elegant?
			values.put(
					COLUMN_TYPE_NAME,
					values.getAsInteger(COLUMN_TYPE) == WorkTimeType.Day
							.getEnumCode() ? WorkTimeType.Day.getTranslate()
							: values.getAsInteger(COLUMN_TYPE) == WorkTimeType.Week
									.getEnumCode() ? WorkTimeType.Week
									.getTranslate() : WorkTimeType.WeekDay
									.getTranslate());
		}

		// If only _id was sent, nothing is left to write: no statement runs and 0 is returned
		// without the URI shape being checked.
		if (values.size() > 0) {

			String id = uri.getLastPathSegment();

			switch (uriType) {
			case ITEMS:
				rowsUpdated = database.update(TABLE_NAME, values, selection,
						selectionArgs);
				break;
			case ITEM_ID:
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = database.update(TABLE_NAME, values,
							BaseColumns._ID + "=" + id, null);
				} else {
					rowsUpdated = database.update(TABLE_NAME, values,
							BaseColumns._ID + "=" + id + " AND " + selection,
							selectionArgs);
				}
				break;
			case ACTIVE_ITEMS:
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = database
							.update(TABLE_NAME, values,
									COLUMN_IS_ACTIVE + " = 1", null);
				} else {
					rowsUpdated = database.update(TABLE_NAME, values,
							COLUMN_IS_ACTIVE + " = 1 AND " + selection,
							selectionArgs);
				}
				break;
			case ACTIVE_ITEM_ID:
				if (TextUtils.isEmpty(selection)) {
					rowsUpdated = database.update(TABLE_NAME, values,
							COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID
									+ "=" + id, null);
				} else {
					rowsUpdated = database.update(TABLE_NAME, values,
							COLUMN_IS_ACTIVE + " = 1 AND " + BaseColumns._ID
									+ "=" + id + " AND " + selection,
							selectionArgs);
				}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}

		return rowsUpdated;

	}

	/**
	 * Throws IllegalArgumentException when a requested column is outside the matching set; a null
	 * or empty set passes for any match code. Projections are checked against the view columns and
	 * other lists against the table columns, so "pj_name" passes only when isProjectionParameter
	 * is true.
	 */
	@Override
	public void cpCheckColumnsAllowed(int uriType,
			Set<String> selectedColumns, boolean isProjectionParameter) {

		// check only if we have columns to check
		if (selectedColumns != null && selectedColumns.size() > 0) {

			HashSet<String> compareColumns;
			/*
			 * compare with right collection if parameter is for projection or
			 * columns
			 */
			if (isProjectionParameter) {
				compareColumns = COLUMNS_ALLOWED_SELECT;
			} else {
				compareColumns = COLUMNS_ALLOWED;
			}

			switch (uriType) {
			case ITEMS:
			case ITEM_ID:
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:

				if (!compareColumns.containsAll(selectedColumns)) {
					throw new IllegalArgumentException(CONTEXT
							.getString(R.string.ex_illegal_columns));
				}

				break;
			default:
				throw new IllegalArgumentException(CONTEXT
						.getString(R.string.ex_illegal_uri));
			}
		}

	}
}
