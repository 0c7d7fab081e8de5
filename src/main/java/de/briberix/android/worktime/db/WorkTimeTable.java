/*
 * Translates content-provider requests for work_time rows into SQLite statements on a single
 * table, with no view in between. Only the all-rows and single-row URI shapes are served. The two
 * active shapes throw UnsupportedOperationException in every operation, and cpCheckColumnsAllowed
 * reports them as an illegal URI. Each row points to a work time definition and holds a weekday
 * and a work time value. Projections and value keys are checked against the same column set.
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

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class WorkTimeTable extends TableBase {

	/*
	 * Table
	 */
	public static final String TABLE_NAME = "work_time";
	public static final String TABLE_PREF = "wt";

	/*
	 * View
	 */
	public static final String SELECT_VIEW_NAME = TABLE_NAME;

	/*
	 * Here columns
	 */
	public static final String COLUMN_WORK_TIME_DEFINITION_ID = "wtd_id";
	/**
	 * The DDL gives the weekday a default of -1 and the work time a default of 0, so inserts may
	 * leave either out.
	 */
	public static final String COLUMN_WEEKDAY = "wt_weekday";
	public static final String COLUMN_WORKTIME = "wt_worktime";

	/*
	 * Path
	 */
	public static final String BASE_PATH = "work_times";

	/*
	 * ContentProvider UriMatcher const
	 */
	public static final int _TABLE_ID = 50;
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

			// work time definition id
			.append(COLUMN_WORK_TIME_DEFINITION_ID).append(" INTEGER NOT NULL,")

			// weekday
			.append(COLUMN_WEEKDAY).append(" INTEGER NOT NULL DEFAULT -1,")

			// work time
			.append(COLUMN_WORKTIME).append(" INTEGER NOT NULL DEFAULT 0,")

			// work time definition constraint
			.append("CONSTRAINT ").append(TABLE_NAME).append("_")
			.append(WorkTimeDefinitionTable.TABLE_NAME)
			.append(" FOREIGN KEY (").append(COLUMN_WORK_TIME_DEFINITION_ID)
			.append(") REFERENCES ").append(WorkTimeDefinitionTable.TABLE_NAME)
			.append(" (").append(BaseColumns._ID).append(") ON DELETE CASCADE")

			.append(")").toString();

	/**
	 * DDL DROP TABLE
	 */
	private static final String _DDL_DROP_TABLE = new StringBuilder()
			.append("DROP TABLE IF EXISTS ").append(TABLE_NAME).toString();

	/*
	 * all columns
	 */
	public final static String[] COLUMN_ALL = new String[] { BaseColumns._ID,
			COLUMN_WORK_TIME_DEFINITION_ID, COLUMN_WEEKDAY, COLUMN_WORKTIME };

	/*
	 * all columns for select
	 */
	public final static String[] COLUMN_ALL_SELECT = COLUMN_ALL;

	/**
	 * Holds all columns of table work_time
	 */
	public static final HashSet<String> COLUMNS_ALLOWED;

	/**
	 * Holds all columns for select on table work_time
	 */
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT;

	static {
		COLUMNS_ALLOWED = new HashSet<String>();
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));

		// The same set object serves projections and value keys because reads go straight to the
		// table and expose no extra columns.
		COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	}

	/**
	 * create table
	 * 
	 * @param database
	 */
	public static void createTable(SQLiteDatabase database) {
		// The foreign key ties each row to a definition; deleting that definition removes its rows
		// when SQLite enforces foreign keys.
		database.execSQL(_DDL_CREATE_TABLE);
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

		// drop table
		database.execSQL(_DDL_DROP_TABLE);

		// recreate table
		createTable(database);

	}

	/**
	 * Constructor for database
	 * 
	 * @param context
	 *            Context of application
	 */
	public WorkTimeTable(Context context) {
		super(context);
	}

	/**
	 * Deletes rows and returns the count, taking the id from the caller, not the URI. For ITEM_ID
	 * the clause is "_id=<id>", alone or followed by " AND " and the caller's selection; e.g. id 4
	 * with "wt_weekday = ?" gives "_id=4 AND wt_weekday = ?". selectionArgs are passed only when a
	 * selection exists.
	 */
	@Override
	public int cpDelete(SQLiteDatabase database, String id, int uriType,
			Uri uri, String selection, String[] selectionArgs) {

		int rowsDeleted = 0;

		switch (uriType) {
		case ITEMS:
			// A null selection here deletes every row in the table.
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
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		case ACTIVE_ITEM_ID:
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		default:
			throw new IllegalArgumentException(CONTEXT
					.getString(R.string.ex_illegal_uri)
					+ uri);
		}

		return rowsDeleted;
	}

	/**
	 * Inserts on the all-rows URI only and returns that URI with the new id appended, or null when
	 * SQLite reports no positive id. No derived column is filled in, so the caller must supply
	 * wtd_id, which is NOT NULL.
	 */
	@Override
	public Uri cpInsert(SQLiteDatabase database, int uriType, Uri uri,
			ContentValues values) {
		Uri uriReturn = null;

		long id = 0;

		// Any _id the caller sent is dropped so AUTOINCREMENT assigns the key.
		values.remove(BaseColumns._ID);

		switch (uriType) {
		case ITEMS:
			break;
		case ITEM_ID:
			// not allowed
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		case ACTIVE_ITEMS:
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		case ACTIVE_ITEM_ID:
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
	 * Reads from the table itself; for ITEM_ID the URI's last path segment becomes
	 * "_id=<segment>", which the query builder combines with the caller's selection.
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
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		case ACTIVE_ITEM_ID:
			throw new UnsupportedOperationException(CONTEXT
					.getString(R.string.ex_unsupported_operation));
		case ITEM_ID:
			queryBuilder
					.appendWhere(BaseColumns._ID + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException(CONTEXT
					.getString(R.string.ex_illegal_uri)
					+ uri);
		}

		// database table
		queryBuilder.setTables(SELECT_VIEW_NAME);

		return queryBuilder.query(database, projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	/**
	 * Updates rows and returns the count, taking the row id from the URI's last path segment. If
	 * only _id was sent, values end up empty, nothing runs, and 0 comes back without the URI shape
	 * being checked.
	 */
	@Override
	public int cpUpdate(SQLiteDatabase database, int uriType, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {

		int rowsUpdated = 0;

		values.remove(BaseColumns._ID);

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
				throw new UnsupportedOperationException(CONTEXT
						.getString(R.string.ex_unsupported_operation));
			case ACTIVE_ITEM_ID:
				throw new UnsupportedOperationException(CONTEXT
						.getString(R.string.ex_unsupported_operation));
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
			}
		}

		return rowsUpdated;

	}

	/**
	 * Throws IllegalArgumentException when a requested column is outside COLUMNS_ALLOWED; null or
	 * empty sets pass for any match code. The active shapes share the default branch, so they are
	 * reported as an illegal URI instead of an unsupported operation.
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

				if (!compareColumns.containsAll(selectedColumns)) {
					throw new IllegalArgumentException(CONTEXT
							.getString(R.string.ex_illegal_columns));
				}

				break;
			case ACTIVE_ITEMS:
			case ACTIVE_ITEM_ID:
			default:
				throw new IllegalArgumentException(CONTEXT
						.getString(R.string.ex_illegal_uri));
			}
		}

	}
}
