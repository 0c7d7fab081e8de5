/*
 * Defines the SQLite view view_records over view_base_record and serves it read-only through the
 * content-provider hooks. The view copies the record, project and time-type columns and adds two
 * sums: total duration plus total overtime, and duration plus overtime. cpQuery turns the URI type
 * into an extra WHERE restriction, which can keep only records whose project and time type are
 * both active. It then runs the caller's selection against the view. cpCheckColumnsAllowed checks
 * requested columns against the view's column set, while delete, insert and update throw
 * UnsupportedOperationException.
 */
package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.briberix.android.worktime.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * DB Klasse für den Ansicht der Zeitaufnahmen
 */
public class VRecordView extends TableBase {

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// VIEW DDL
	private static final String _DDL_DROP_VIEW = "DROP VIEW IF EXISTS view_records";
	/**
	 * Both derived columns add the overtime part to the matching base duration, for example 300 +
	 * 60 = 360. All other columns pass through under their base names.
	 */
	private static final String _DDL_CREATE_VIEW =
		"CREATE VIEW view_records AS"
		+ " SELECT " 
			+ "_id,"
			+ "pj_id,"
			+ "pj_name,"
			+ "pj_comment,"
			+ "tt_name,"
			+ "tt_comment,"
			+ "vbr_start_date_time,"
			+ "vbr_start_date,"
			+ "vbr_start_time,"
			+ "vbr_end_date_time,"
			+ "vbr_end_date,"
			+ "vbr_end_time,"
			+ "tr_pause_duration,"
			+ "tr_comment,"
			+ "vbr_total_duration + vbr_total_overtime_duration"
			+ " AS vtr_total_duration,"
			+ "vbr_duration + vbr_overtime_duration"
			+ " AS vtr_duration"

		+ " FROM "
			+ "view_base_record";

	public static void createTable(SQLiteDatabase db) {
		// Fails if view_records already exists, which is why updateTable drops it first.
		db.execSQL(_DDL_CREATE_VIEW);
	}

	public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops and recreates the view regardless of the version numbers, so the stored view
		// matches the SQL above. IF EXISTS makes the drop a no-op on a fresh schema.
		db.execSQL(_DDL_DROP_VIEW);
		createTable(db);
	}

	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------
	// TABLE SPECIFIC
	public static final String BASE_PATH = "vrecords";
	public static final String TABLE_NAME = "view_records";
	public static final String SELECT_VIEW_NAME = TABLE_NAME;
	public static final String TABLE_PREF = "vtr";
	public static final String COLUMN_PROJECT_ID = "pj_id";
	public static final String COLUMN_PROJECT_NAME = "pj_name";
	public static final String COLUMN_PROJECT_COMMENT = "pj_comment";
	public static final String COLUMN_TIME_TYPE_NAME = "tt_name";
	public static final String COLUMN_TIME_TYPE_COMMENT = "tt_comment";
	public static final String COLUMN_START_DATE_TIME = "vbr_start_date_time"; 
	public static final String COLUMN_START_DATE = "vbr_start_date";
	public static final String COLUMN_START_TIME = "vbr_start_time";
	public static final String COLUMN_END_DATE_TIME = "vbr_end_date_time";
	public static final String COLUMN_END_DATE = "vbr_end_date";
	public static final String COLUMN_END_TIME = "vbr_end_time";
	public static final String COLUMN_PAUSE_DURATION = "tr_pause_duration";
	public static final String COLUMN_COMMENT = "tr_comment";
	public static final String COLUMN_TOTAL_DURATION = "vtr_total_duration";
	public static final String COLUMN_DURATION = "vtr_duration";
	/**
	 * The order here differs from the view's select order. That does not matter, since the array
	 * only has to name every selectable column and it seeds COLUMNS_ALLOWED.
	 */
	public static final String[] COLUMN_ALL = {
		"_id",
		COLUMN_PROJECT_ID,
		COLUMN_START_DATE_TIME,
		COLUMN_START_DATE,
		COLUMN_START_TIME,
		COLUMN_END_DATE_TIME,
		COLUMN_END_DATE,
		COLUMN_END_TIME,
		COLUMN_PAUSE_DURATION,
		COLUMN_COMMENT,
		COLUMN_PROJECT_NAME,
		COLUMN_PROJECT_COMMENT,
		COLUMN_TIME_TYPE_NAME,
		COLUMN_TIME_TYPE_COMMENT,
		COLUMN_TOTAL_DURATION,
		COLUMN_DURATION
	};
	public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;

	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}
	public static final HashSet<String> COLUMNS_ALLOWED_SELECT = COLUMNS_ALLOWED;
	// ---------------------------------------------------------------------------------------------------
	// ---------------------------------------------------------------------------------------------------

	public static final int _TABLE_ID = 1500 + 20;
	/**
	 * The list code is 1500 + 20 = 1520; the other three add the inherited offsets and are the
	 * values cpQuery and cpCheckColumnsAllowed switch on.
	 */
	public static final int ITEMS = _TABLE_ID;
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;
	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

	public VRecordView(Context context) {
		super(context);
	}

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
		// A fresh builder on each call, so restrictions from one query never carry over to the
		// next.
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		switch (_uriType) {
			// get a list of items
			case ITEMS:
				// No restriction, so the caller's selection alone filters the whole view.
				break;

			// get a specific item
			case ITEM_ID:
				// The last URI segment becomes the id, so a URI ending in 42 yields _id=42.
				// SQLiteQueryBuilder combines this clause with the caller's whereExpression using
				// AND.
				queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
				break;

			// get a list of items with active=1
			case ACTIVE_ITEMS:
				// Keeps only records whose time_record row joins to a project and a time type that
				// are both active. Because the joins are inner, records whose project or type row
				// is missing drop out as well.
				queryBuilder.appendWhere("_id IN (SELECT tr._id FROM time_record tr INNER JOIN projects pj ON pj._id = tr.pj_id INNER JOIN time_type tt ON tt._id = tr.tt_id WHERE " + "pj.pj_is_active = 1" + " AND " + "tt.tt_is_active =1)");
				break;

			// get a specific item with active=1
			case ACTIVE_ITEM_ID:
				// Combines the active filter with the id from the last segment, so an inactive
				// record with the requested id returns an empty cursor.
				queryBuilder.appendWhere("_id IN (SELECT tr._id FROM time_record tr INNER JOIN projects pj ON pj._id = tr.pj_id INNER JOIN time_type tt ON tt._id = tr.tt_id WHERE " + "pj.pj_is_active = 1" + " AND " + "tt.tt_is_active =1)" + " AND " + "_id=" + uri.getLastPathSegment());
				break;

			default:
				// An unknown code fails before any SQL runs.
				throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri) + uri);
		}

		// Order relative to appendWhere does not matter, because the builder assembles the
		// statement only inside query.
		queryBuilder.setTables(TABLE_NAME);

		// No GROUP BY or HAVING is used. A null projection returns all view columns, and whereArgs
		// bind only the caller's placeholders, not the appended id.
		return queryBuilder.query(sqlDB, projection, whereExpression, whereArgs, null, null, sortOrder);
	}

	@Override
	public int cpUpdate(SQLiteDatabase sqlDB, int _uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void cpCheckColumnsAllowed(int _uriType, Set<String> columnList, boolean readonlyColumns) {
		// A null or empty request passes without any check, even for an unknown URI type.
		if ( columnList != null && columnList.size() > 0 ) {
			// check if allowed columns are set
			final HashSet<String> compareColumns = readonlyColumns ? COLUMNS_ALLOWED_SELECT : COLUMNS_ALLOWED;
			switch (_uriType) {
				case ITEMS:
				case ITEM_ID:
				case ACTIVE_ITEMS:
				case ACTIVE_ITEM_ID:
					// Every requested name must be listed. {_id, vtr_duration} passes, while
					// asking for tt_id fails because the view exposes only tt_name and tt_comment.
					if ( !compareColumns.containsAll(columnList) )
						throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_columns));
					break;
	
				default:
					// Reached only with a non-empty column list and an unknown URI type.
					throw new IllegalArgumentException(CONTEXT.getString(R.string.ex_illegal_uri));
			}
		}
	}
}
