package de.briberix.android.worktime.contentprovider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.ITableContentProvider;
import de.briberix.android.worktime.db.TimeRecordTable;
import de.briberix.android.worktime.db.VRecordView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Each request builds a fresh table or view object inside the method, so no table object is kept
 * between calls.
 */
public class RecordsContentProvider extends ContentProvider {
	// @Constants: AUTHORITY, CONTENT TYPE & BASE PATH SETTINGS
	private static final String _AUTHORITY = "de.briberix.android.worktime.contentprovider.records";

	/**
	 * Prefix used only for the view paths: time records have no active form, so
	 * active/time_records matches nothing and throws.
	 */
	private static final String _BASE_PATH_ACTIVE = "active";

	private static final String _BASE_PATH_TIME_RECORDS = "time_records";
	public static final Uri CONTENT_URI_TIME_RECORD	= Uri.parse("content://" + RecordsContentProvider._AUTHORITY + "/" + RecordsContentProvider._BASE_PATH_TIME_RECORDS);
	public static final String CONTENT_TYPE_TIME_RECORD	   = ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_TIME_RECORDS;
	public static final String CONTENT_ITEM_TYPE_TIME_RECORD = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/time_record";

	private static final String _BASE_PATH_V_RECORDS = "vrecords";
	public static final Uri CONTENT_URI_V_RECORD		  = Uri.parse("content://" + RecordsContentProvider._AUTHORITY + "/" + RecordsContentProvider._BASE_PATH_V_RECORDS);
	public static final Uri CONTENT_URI_ACTIVE_V_RECORD = Uri.parse("content://" + RecordsContentProvider._AUTHORITY + "/" + RecordsContentProvider._BASE_PATH_ACTIVE + "/" + RecordsContentProvider._BASE_PATH_V_RECORDS);
	/**
	 * Both MIME types use "view_records"/"view_record" rather than the vrecords path name; getType
	 * returns the same pair for the active paths.
	 */
	public static final String CONTENT_TYPE_V_RECORD	   = ContentResolver.CURSOR_DIR_BASE_TYPE  + "/view_records";
	public static final String CONTENT_ITEM_TYPE_V_RECORD = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/view_record";

	// @ Constants: UriMatcher IDs
	private static final int	_TIME_RECORDS		= TimeRecordTable.ITEMS;
	/**
	 * Taken from the table and view classes so that the table object receives the code it expects.
	 * Because they are case labels, all six must be distinct compile-time constants.
	 */
	private static final int	_TIME_RECORD_ID		= TimeRecordTable.ITEM_ID;

	private static final int	_V_RECORDS			= VRecordView.ITEMS;
	private static final int	_V_RECORD_ID		= VRecordView.ITEM_ID;
	private static final int	_ACTIVE_V_RECORDS	= VRecordView.ACTIVE_ITEMS;
	private static final int	_ACTIVE_V_RECORD_ID = VRecordView.ACTIVE_ITEM_ID;

	// Setting up UriMatcher (with specified IDs)
    private static final	UriMatcher		_UriMatcher;
    /**
     * Set in onCreate; every method asks it for a fresh database handle.
     */
    private DbHelper _dbHelper;

    static {
    	// "#" matches a digits-only segment; any other path returns NO_MATCH and ends in a default
    	// branch.
    	_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_TIME_RECORDS, 					_TIME_RECORDS);
    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_TIME_RECORDS + "/#", 			_TIME_RECORD_ID);
    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_V_RECORDS, 			 		_V_RECORDS);
    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_V_RECORDS + "/#", 	 			_V_RECORD_ID);
    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_V_RECORDS,_ACTIVE_V_RECORDS);
    	_UriMatcher.addURI(RecordsContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_V_RECORDS + "/#", _ACTIVE_V_RECORD_ID);
    }

	@Override
	public boolean onCreate() {
		this._dbHelper = new DbHelper(this.getContext());

		return false;
	}

	/**
	 * Accepts only time-record URIs, and vrecords paths throw here. The last path segment is
	 * passed on as the id whatever the form: "7" for .../time_records/7, and "time_records" for
	 * the collection URI.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int						uriType			= RecordsContentProvider._UriMatcher.match(uri);
		SQLiteDatabase			sqLiteDatabase	= this._dbHelper.getWritableDatabase();
		int						rowsDeleted		= 0;
		ITableContentProvider	tableProvider;
		String					id;

		id = uri.getLastPathSegment();

		switch (uriType) {
			case RecordsContentProvider._TIME_RECORD_ID:
			case RecordsContentProvider._TIME_RECORDS:
				tableProvider = new TimeRecordTable(this.getContext()); break;

			default: throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			rowsDeleted	= tableProvider.cpDelete(sqLiteDatabase, id, uriType, uri, selection, selectionArgs);
		}

		// notify about changed URI
		this.getContext().getContentResolver().notifyChange(uri, null);
		// Writes to time records also notify CONTENT_URI_V_RECORD and CONTENT_URI_ACTIVE_V_RECORD,
		// so cursors on the view are told their data changed.
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_V_RECORD, null);	// notify to v_records, too
		// active/vrecords is not beneath vrecords, so the notification above does not reach
		// cursors registered on the active path; it needs this separate call.
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_ACTIVE_V_RECORD, null);	// and to active/vrecords

		return rowsDeleted;
	}

	/**
	 * Answers for all six codes, including view URIs that no write method accepts; an unmatched
	 * URI gives null instead of an exception.
	 */
	@Override
	public String getType(Uri uri) {
		int		uriType		= RecordsContentProvider._UriMatcher.match(uri);
		String	returnValue	= null;

		switch (uriType) {
			case RecordsContentProvider._TIME_RECORDS:	   returnValue = RecordsContentProvider.CONTENT_TYPE_TIME_RECORD; break;
			case RecordsContentProvider._TIME_RECORD_ID:   returnValue = RecordsContentProvider.CONTENT_ITEM_TYPE_TIME_RECORD; break;
			case RecordsContentProvider._V_RECORDS:		   returnValue = RecordsContentProvider.CONTENT_TYPE_V_RECORD; break;
			case RecordsContentProvider._V_RECORD_ID:	   returnValue = RecordsContentProvider.CONTENT_ITEM_TYPE_V_RECORD; break;
			case RecordsContentProvider._ACTIVE_V_RECORDS: returnValue = RecordsContentProvider.CONTENT_TYPE_V_RECORD; break;
			case RecordsContentProvider._ACTIVE_V_RECORD_ID: returnValue = RecordsContentProvider.CONTENT_ITEM_TYPE_V_RECORD; break;

			default: break;
		}

		return returnValue;
	}

	/**
	 * Accepts only time-record URIs; the keys of values are checked with false before cpInsert
	 * runs, and values must not be null because valueSet() is called on it.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri						returnValue = null;
		ITableContentProvider	tableProvider;
		int						uriType			= RecordsContentProvider._UriMatcher.match(uri);
		SQLiteDatabase			sqLiteDatabase	= this._dbHelper.getWritableDatabase();

		switch (uriType) {
			case RecordsContentProvider._TIME_RECORDS:
			case RecordsContentProvider._TIME_RECORD_ID:
				tableProvider = new TimeRecordTable(this.getContext()); break;

			default: throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			// check columns
			tableProvider.cpCheckColumnsAllowed(uriType, this.columnsToCheck(values.valueSet()), false);
			returnValue = tableProvider.cpInsert(sqLiteDatabase, uriType, uri, values);
		}

		// notify about changed URI
		this.getContext().getContentResolver().notifyChange(uri, null);
		// The view URIs are notified whatever cpInsert returned, including null.
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_V_RECORD, null);	// notify to v_records, too
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_ACTIVE_V_RECORD, null);	// and to active/vrecords

		return returnValue;
	}

	/**
	 * The only method that accepts the view URIs. The readable database is opened after the column
	 * check, and the cursor is registered on the request URI, so writes to time records, which
	 * notify the view collection URIs, reach cursors opened on those URIs or their numbered
	 * children.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor					returnValue		= null;
		int						uriType			= RecordsContentProvider._UriMatcher.match(uri);
		ITableContentProvider	tableProvider;
		SQLiteDatabase			sqLiteDatabase;

		switch (uriType) {
			case RecordsContentProvider._TIME_RECORDS:
			case RecordsContentProvider._TIME_RECORD_ID:
				tableProvider = new TimeRecordTable(this.getContext()); break;

			case RecordsContentProvider._V_RECORDS:
			case RecordsContentProvider._V_RECORD_ID:
			case RecordsContentProvider._ACTIVE_V_RECORDS:
			case RecordsContentProvider._ACTIVE_V_RECORD_ID:
				tableProvider = new VRecordView(this.getContext()); break;

			default: throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			// check columns
			tableProvider.cpCheckColumnsAllowed(uriType, this.columnsToCheck(projection), true);

			// perform query
			sqLiteDatabase = this._dbHelper.getReadableDatabase();
			returnValue = tableProvider.cpQuery(sqLiteDatabase, uriType, uri, projection, selection, selectionArgs, sortOrder);

			// watch for changes
			returnValue.setNotificationUri(this.getContext().getContentResolver(), uri);
		}

		return returnValue;
	}

	/**
	 * Only time-record URIs are accepted. where and whereArgs are passed on unchanged, and
	 * afterwards the view URIs are notified, as in insert and delete.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int						uriType			= RecordsContentProvider._UriMatcher.match(uri);
		SQLiteDatabase			sqLiteDatabase	= this._dbHelper.getWritableDatabase();
		ITableContentProvider	tableProvider;
		int						rowsUpdated	= 0;

		switch (uriType) {
			case RecordsContentProvider._TIME_RECORDS:
			case RecordsContentProvider._TIME_RECORD_ID:
				tableProvider = new TimeRecordTable(this.getContext()); break;

			default: throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			// check columns
			tableProvider.cpCheckColumnsAllowed(uriType, this.columnsToCheck(values.valueSet()), false);
			rowsUpdated = tableProvider.cpUpdate(sqLiteDatabase, uriType, uri, values, where, whereArgs);
		}

		// notify about changed URI
		this.getContext().getContentResolver().notifyChange(uri, null);
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_V_RECORD, null);	// notify to v_records, too
		this.getContext().getContentResolver().notifyChange(RecordsContentProvider.CONTENT_URI_ACTIVE_V_RECORD, null);	// and to active/vrecords

		return rowsUpdated;
	}

	/**
	 * Projection array to set: null stays null and repeated names collapse, e.g. {"a","a"} becomes
	 * {"a"}.
	 */
	private HashSet<String> columnsToCheck(String[] columns) {
		HashSet<String> returnValue = null;

		if (columns != null) {
			returnValue = new HashSet<String>(Arrays.asList(columns));
		}

		return returnValue;
	}

	/**
	 * Keys of the ContentValues entries; null gives null, and an empty ContentValues gives an
	 * empty set.
	 */
	private HashSet<String> columnsToCheck(Set<Map.Entry<String, Object>> columnsAndValues) {
		HashSet<String> returnValue = null;

		if (columnsAndValues != null) {
			returnValue = new HashSet<String>();

			for (Map.Entry<String, Object> entry : columnsAndValues) {
				returnValue.add(entry.getKey());
			}

			return returnValue;
		}

		return returnValue;
	}

}
