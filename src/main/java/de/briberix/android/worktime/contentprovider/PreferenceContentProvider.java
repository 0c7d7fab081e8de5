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
import de.briberix.android.worktime.db.PauseGraduationTable;
import de.briberix.android.worktime.db.ProjectTable;
import de.briberix.android.worktime.db.TimeTypeTable;
import de.briberix.android.worktime.db.WorkTimeDefinitionTable;
import de.briberix.android.worktime.db.WorkTimeTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * ContentProvider implementation, which encapsulates complete access to specific tables of a SQLite Database.
 */
public class PreferenceContentProvider extends ContentProvider {
	// @Constants: AUTHORITY, CONTENT TYPE & BASE PATH SETTINGS
	private static final String _AUTHORITY = "de.briberix.android.worktime.contentprovider.preferences";

	private static final String _BASE_PATH_ACTIVE = "active";

	private static final String _BASE_PATH_PROJECTS = "projects";
	/**
	 * Collection URI for projects; appending "/" and a number gives the single-item form that the
	 * matcher registers with "#", e.g. .../projects/5.
	 */
	public static final	Uri		CONTENT_URI_PROJECT			= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_PROJECTS);
	public static final	Uri		CONTENT_URI_ACTIVE_PROJECT	= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_ACTIVE + "/" + PreferenceContentProvider._BASE_PATH_PROJECTS);
	/**
	 * getType returns this type for both the plain and the active project collection URIs; the
	 * item type below is returned for their numbered forms.
	 */
	public static final String	CONTENT_TYPE_PROJECT		= ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_PROJECTS;
	public static final String	CONTENT_ITEM_TYPE_PROJECT	= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/project";

	/**
	 * Time types follow the same pattern as projects: collection URI, active URI, collection type
	 * and item type.
	 */
	private static final String _BASE_PATH_TIME_TYPES = "time_types";
	public static final	Uri		CONTENT_URI_TIME_TYPE		= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_TIME_TYPES);
	public static final	Uri		CONTENT_URI_ACTIVE_TIME_TYPE= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_ACTIVE + "/" + PreferenceContentProvider._BASE_PATH_TIME_TYPES);
	public static final String	CONTENT_TYPE_TIME_TYPE		= ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_TIME_TYPES;
	public static final String	CONTENT_ITEM_TYPE_TIME_TYPE	= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/time_type";

	/**
	 * Pause graduations follow the same four-constant pattern; the item MIME type uses the
	 * singular "pause_graduation" rather than the path name.
	 */
	private static final String _BASE_PATH_PAUSE_GRADUATIONS = "pause_graduations";
	public static final	Uri		CONTENT_URI_PAUSE_GRADUATION		= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_PAUSE_GRADUATIONS);
	public static final	Uri		CONTENT_URI_ACTIVE_PAUSE_GRADUATION	= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_ACTIVE + "/" + PreferenceContentProvider._BASE_PATH_PAUSE_GRADUATIONS);
	public static final String	CONTENT_TYPE_PAUSE_GRADUATION		= ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_PAUSE_GRADUATIONS;
	public static final String	CONTENT_ITEM_TYPE_PAUSE_GRADUATION	= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/pause_graduation";

	/**
	 * The path is plural while the constant name is singular; both URIs and the collection MIME
	 * type reuse this plural path.
	 */
	private static final String _BASE_PATH_WORK_TIME_DEFINITION = "work_time_definitions";
	public static final	Uri		CONTENT_URI_WORK_TIME_DEFINITION		= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_WORK_TIME_DEFINITION);
	public static final	Uri		CONTENT_URI_ACTIVE_WORK_TIME_DEFINITION	= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_ACTIVE + "/" + PreferenceContentProvider._BASE_PATH_WORK_TIME_DEFINITION);
	public static final String	CONTENT_TYPE_WORK_TIME_DEFINITION		= ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_WORK_TIME_DEFINITION;
	public static final String	CONTENT_ITEM_TYPE_WORK_TIME_DEFINITION	= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/work_time_definition";

	/**
	 * Work times have no active form: there is neither a URI constant nor a matcher entry for
	 * active/work_times, so such a URI falls to the default branch and throws in delete, insert,
	 * query and update, and getType returns null for it.
	 */
	private static final String _BASE_PATH_WORK_TIME = "work_times";
	public static final	Uri		CONTENT_URI_WORK_TIME		= Uri.parse("content://" + PreferenceContentProvider._AUTHORITY + "/" + PreferenceContentProvider._BASE_PATH_WORK_TIME);
	public static final String	CONTENT_TYPE_WORK_TIME		= ContentResolver.CURSOR_DIR_BASE_TYPE  + "/" + _BASE_PATH_WORK_TIME;
	public static final String	CONTENT_ITEM_TYPE_WORK_TIME	= ContentResolver.CURSOR_ITEM_BASE_TYPE + "/work_time";

	// @ Constants: UriMatcher IDs
	private static final int	_PROJECTS							= ProjectTable.ITEMS;
	/**
	 * The codes are taken from the table classes, so the number the matcher returns is the same
	 * number the table object later receives as uriType. Every switch below uses them as case
	 * labels, so each one must be a compile-time constant and all eighteen must differ, or the
	 * switches will not compile.
	 */
	private static final int	_PROJECT_ID							= ProjectTable.ITEM_ID;
	private static final int	_ACTIVE_PROJECTS					= ProjectTable.ACTIVE_ITEMS;
	private static final int	_ACTIVE_PROJECT_ID					= ProjectTable.ACTIVE_ITEM_ID;
	private static final int	_TIME_TYPES							= TimeTypeTable.ITEMS;
	private static final int	_TIME_TYPE_ID						= TimeTypeTable.ITEM_ID;
	private static final int	_ACTIVE_TIME_TYPES					= TimeTypeTable.ACTIVE_ITEMS;
	private static final int	_ACTIVE_TIME_TYPE_ID				= TimeTypeTable.ACTIVE_ITEM_ID;
	private static final int	_PAUSE_GRADUATIONS					= PauseGraduationTable.ITEMS;
	private static final int	_PAUSE_GRADUATION_ID				= PauseGraduationTable.ITEM_ID;
	private static final int	_ACTIVE_PAUSE_GRADUATIONS			= PauseGraduationTable.ACTIVE_ITEMS;
	private static final int	_ACTIVE_PAUSE_GRADUATION_ID			= PauseGraduationTable.ACTIVE_ITEM_ID;
	private static final int	_WORK_TIME_DEFINITIONS				= WorkTimeDefinitionTable.ITEMS;
	private static final int	_WORK_TIME_DEFINITION_ID			= WorkTimeDefinitionTable.ITEM_ID;
	private static final int	_ACTIVE_WORK_TIME_DEFINITIONS		= WorkTimeDefinitionTable.ACTIVE_ITEMS;
	private static final int	_ACTIVE_WORK_TIME_DEFINITION_ID		= WorkTimeDefinitionTable.ACTIVE_ITEM_ID;
	private static final int	_WORK_TIMES							= WorkTimeTable.ITEMS;
	private static final int	_WORK_TIME_ID						= WorkTimeTable.ITEM_ID;

	// Setting up UriMatcher (with specified IDs)
    private static final	UriMatcher		_UriMatcher;
    /**
     * Built once in onCreate and reused by every request; each method asks it for a database
     * handle and does not keep that handle.
     */
    private DbHelper _dbHelper;

    static {
    	// With NO_MATCH as the root code, match() returns that value for any URI not registered
    	// below, and the value reaches each switch's default branch. "#" matches one path segment
    	// of digits only, so .../projects/abc matches nothing.
    	_UriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_PROJECTS, 									_PROJECTS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_PROJECTS + "/#", 							_PROJECT_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_PROJECTS, 		_ACTIVE_PROJECTS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_PROJECTS + "/#", 	_ACTIVE_PROJECT_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_TIME_TYPES,									_TIME_TYPES);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_TIME_TYPES + "/#", 						_TIME_TYPE_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_TIME_TYPES, 		_ACTIVE_TIME_TYPES);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_TIME_TYPES + "/#",_ACTIVE_TIME_TYPE_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_PAUSE_GRADUATIONS,							_PAUSE_GRADUATIONS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_PAUSE_GRADUATIONS + "/#", 					_PAUSE_GRADUATION_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_PAUSE_GRADUATIONS,_ACTIVE_PAUSE_GRADUATIONS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_PAUSE_GRADUATIONS + "/#", _ACTIVE_PAUSE_GRADUATION_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_WORK_TIME_DEFINITION,						_WORK_TIME_DEFINITIONS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_WORK_TIME_DEFINITION + "/#",				_WORK_TIME_DEFINITION_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_WORK_TIME_DEFINITION,	_ACTIVE_WORK_TIME_DEFINITIONS);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_WORK_TIME_DEFINITION + "/#", _ACTIVE_WORK_TIME_DEFINITION_ID);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_WORK_TIME,									_WORK_TIMES);
    	_UriMatcher.addURI(PreferenceContentProvider._AUTHORITY, _BASE_PATH_WORK_TIME + "/#",							_WORK_TIME_ID);
    }

	/**
	 * Only builds the DbHelper; the database is not opened until the first request calls
	 * getWritableDatabase or getReadableDatabase.
	 */
	@Override
	public boolean onCreate() {
		this._dbHelper = new DbHelper(this.getContext());

		return false;
	}

	/**
	 * Deletes rows from the table chosen by the URI and returns the count the table object
	 * reports. The last path segment is passed on as the id whatever the URI form, so the table
	 * object has to use uriType to tell a number from a path word: .../projects/5 gives "5", while
	 * .../active/projects gives "projects". The writable database is opened before the URI is
	 * matched against the switch, so an unknown URI still opens it before the exception is thrown.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int				uriType			= PreferenceContentProvider._UriMatcher.match(uri);
		SQLiteDatabase	sqLiteDatabase	= this._dbHelper.getWritableDatabase();
		int				rowsDeleted		= 0;
		ITableContentProvider tableProvider;
		String			id;

		id = uri.getLastPathSegment();

		switch (uriType) {
			case PreferenceContentProvider._ACTIVE_PROJECTS:
			case PreferenceContentProvider._ACTIVE_PROJECT_ID:
			case PreferenceContentProvider._PROJECTS:
			case PreferenceContentProvider._PROJECT_ID:
				tableProvider = new ProjectTable(this.getContext());
				break;

			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATIONS:
			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATION_ID:
			case PreferenceContentProvider._PAUSE_GRADUATIONS:
			case PreferenceContentProvider._PAUSE_GRADUATION_ID:
				tableProvider = new PauseGraduationTable(this.getContext());
				break;

			case PreferenceContentProvider._ACTIVE_TIME_TYPES:
			case PreferenceContentProvider._ACTIVE_TIME_TYPE_ID:
			case PreferenceContentProvider._TIME_TYPES:
			case PreferenceContentProvider._TIME_TYPE_ID:
				tableProvider = new TimeTypeTable(this.getContext());
				break;

			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITION_ID:
			case PreferenceContentProvider._WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._WORK_TIME_DEFINITION_ID:
				tableProvider = new WorkTimeDefinitionTable(this.getContext());
				break;

			case PreferenceContentProvider._WORK_TIMES:
			case PreferenceContentProvider._WORK_TIME_ID:
				tableProvider = new WorkTimeTable(this.getContext());
				break;

			default:
				// Any unregistered URI lands here and makes the call fail; the message is the text
				// of the ex_illegal_uri string resource with the URI appended.
				throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			// This method does not merge selection and selectionArgs with the id; it hands all
			// three on as given, together with the code and the URI.
			rowsDeleted	= tableProvider.cpDelete(sqLiteDatabase, id, uriType, uri, selection, selectionArgs);
		}

		// notify about changed URI
		this.getContext().getContentResolver().notifyChange(uri, null);

		// Observers of the request URI have already been notified at this point, even when the
		// count is 0.
		return rowsDeleted;
	}

	/**
	 * Maps a URI to its MIME type without touching the database. Active and plain paths share one
	 * type, and numbered forms get the item type. An unmatched URI yields null here, while the
	 * other four methods throw for it.
	 */
	@Override
	public String getType(Uri uri) {
		int		uriType		= PreferenceContentProvider._UriMatcher.match(uri);
		String	returnValue	= null;

		switch (uriType) {
			case PreferenceContentProvider._ACTIVE_PROJECTS:
			case PreferenceContentProvider._PROJECTS:
				returnValue = PreferenceContentProvider.CONTENT_TYPE_PROJECT; break;
			case PreferenceContentProvider._ACTIVE_PROJECT_ID:
			case PreferenceContentProvider._PROJECT_ID:
			     returnValue = PreferenceContentProvider.CONTENT_ITEM_TYPE_PROJECT; break;

			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATIONS:
			case PreferenceContentProvider._PAUSE_GRADUATIONS:
				returnValue = PreferenceContentProvider.CONTENT_TYPE_PAUSE_GRADUATION; break;
			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATION_ID:
			case PreferenceContentProvider._PAUSE_GRADUATION_ID:
				 returnValue = PreferenceContentProvider.CONTENT_ITEM_TYPE_PAUSE_GRADUATION; break;

			case PreferenceContentProvider._ACTIVE_TIME_TYPES:
			case PreferenceContentProvider._TIME_TYPES:
				returnValue = PreferenceContentProvider.CONTENT_TYPE_TIME_TYPE; break;
			case PreferenceContentProvider._ACTIVE_TIME_TYPE_ID:
			case PreferenceContentProvider._TIME_TYPE_ID:
				 returnValue = PreferenceContentProvider.CONTENT_ITEM_TYPE_TIME_TYPE; break;

			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._WORK_TIME_DEFINITIONS:
				returnValue = PreferenceContentProvider.CONTENT_TYPE_WORK_TIME_DEFINITION; break;
			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITION_ID:
			case PreferenceContentProvider._WORK_TIME_DEFINITION_ID:
				 returnValue = PreferenceContentProvider.CONTENT_ITEM_TYPE_WORK_TIME_DEFINITION; break;

			case PreferenceContentProvider._WORK_TIMES:
				returnValue = PreferenceContentProvider.CONTENT_TYPE_WORK_TIME; break;
			case PreferenceContentProvider._WORK_TIME_ID:
				 returnValue = PreferenceContentProvider.CONTENT_ITEM_TYPE_WORK_TIME; break;

			default: break;
		}

		return returnValue;
	}

	/**
	 * Inserts values into the table chosen by the URI and returns whatever URI the table object's
	 * cpInsert gives back. The column names checked are the keys of values, and the check runs
	 * with false where query passes true. values must not be null, because valueSet() is called on
	 * it directly.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri						returnValue = null;
		ITableContentProvider	tableProvider;
		int						uriType			= PreferenceContentProvider._UriMatcher.match(uri);
		SQLiteDatabase			sqLiteDatabase	= this._dbHelper.getWritableDatabase();

		switch (uriType) {
			case PreferenceContentProvider._ACTIVE_PROJECTS:
			case PreferenceContentProvider._ACTIVE_PROJECT_ID:
			case PreferenceContentProvider._PROJECTS:
			case PreferenceContentProvider._PROJECT_ID:
				tableProvider = new ProjectTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATIONS:
			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATION_ID:
			case PreferenceContentProvider._PAUSE_GRADUATIONS:
			case PreferenceContentProvider._PAUSE_GRADUATION_ID:
				tableProvider = new PauseGraduationTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_TIME_TYPES:
			case PreferenceContentProvider._ACTIVE_TIME_TYPE_ID:
			case PreferenceContentProvider._TIME_TYPES:
			case PreferenceContentProvider._TIME_TYPE_ID:
				tableProvider = new TimeTypeTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITION_ID:
			case PreferenceContentProvider._WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._WORK_TIME_DEFINITION_ID:
				 tableProvider = new WorkTimeDefinitionTable(this.getContext()); break;

			case PreferenceContentProvider._WORK_TIMES:
			case PreferenceContentProvider._WORK_TIME_ID:
				 tableProvider = new WorkTimeTable(this.getContext()); break;

			default: throw new IllegalArgumentException(this.getContext().getString(R.string.ex_illegal_uri) + uri);
		}

		// pass request to implementation
		if (tableProvider != null) {
			// check columns
			tableProvider.cpCheckColumnsAllowed(uriType, this.columnsToCheck(values.valueSet()), false);
			// Reached only if the column check returns normally; if the check throws, no row is
			// inserted and no notification is sent.
			returnValue = tableProvider.cpInsert(sqLiteDatabase, uriType, uri, values);
		}

		// notify about changed URI
		this.getContext().getContentResolver().notifyChange(uri, null);

		// The request URI is notified whatever cpInsert returned, so this may be null after
		// observers were already told of a change.
		return returnValue;
	}

	/**
	 * Returns a cursor from the matched table object, registered on the request URI. projection
	 * may be null: columnsToCheck then passes null on to the check. The readable database is
	 * opened only after the URI and the columns pass, while the write methods open the writable
	 * one before matching.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor					returnValue		= null;
		int						uriType			= PreferenceContentProvider._UriMatcher.match(uri);
		ITableContentProvider	tableProvider;
		SQLiteDatabase			sqLiteDatabase;

		switch (uriType) {
			case PreferenceContentProvider._ACTIVE_PROJECTS:
			case PreferenceContentProvider._ACTIVE_PROJECT_ID:
			case PreferenceContentProvider._PROJECTS:
			case PreferenceContentProvider._PROJECT_ID:
				tableProvider = new ProjectTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATIONS:
			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATION_ID:
			case PreferenceContentProvider._PAUSE_GRADUATIONS:
			case PreferenceContentProvider._PAUSE_GRADUATION_ID:
				tableProvider = new PauseGraduationTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_TIME_TYPES:
			case PreferenceContentProvider._ACTIVE_TIME_TYPE_ID:
			case PreferenceContentProvider._TIME_TYPES:
			case PreferenceContentProvider._TIME_TYPE_ID:
				tableProvider = new TimeTypeTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITION_ID:
			case PreferenceContentProvider._WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._WORK_TIME_DEFINITION_ID:
				 tableProvider = new WorkTimeDefinitionTable(this.getContext()); break;

			case PreferenceContentProvider._WORK_TIMES:
			case PreferenceContentProvider._WORK_TIME_ID:
				 tableProvider = new WorkTimeTable(this.getContext()); break;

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

		// setNotificationUri watches the URI and its descendants, so a change notified on
		// .../projects/5 reaches a cursor registered on .../projects. The active/... paths form a
		// separate branch, so a cursor on one of them is not reached that way.
		return returnValue;
	}

	/**
	 * Updates rows in the matched table and returns the count cpUpdate reports. Unlike delete, no
	 * id is taken from the path here, so the table object gets only the URI and the code from
	 * which to find one. where and whereArgs are passed on unchanged; the column check and the
	 * notification work as in insert.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
		int						uriType			= PreferenceContentProvider._UriMatcher.match(uri);
		SQLiteDatabase			sqLiteDatabase	= this._dbHelper.getWritableDatabase();
		ITableContentProvider	tableProvider;
		int						rowsUpdated	= 0;

		switch (uriType) {
			case PreferenceContentProvider._ACTIVE_PROJECTS:
			case PreferenceContentProvider._ACTIVE_PROJECT_ID:
			case PreferenceContentProvider._PROJECTS:
			case PreferenceContentProvider._PROJECT_ID:
				tableProvider = new ProjectTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATIONS:
			case PreferenceContentProvider._ACTIVE_PAUSE_GRADUATION_ID:
			case PreferenceContentProvider._PAUSE_GRADUATIONS:
			case PreferenceContentProvider._PAUSE_GRADUATION_ID:
				tableProvider = new PauseGraduationTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_TIME_TYPES:
			case PreferenceContentProvider._ACTIVE_TIME_TYPE_ID:
			case PreferenceContentProvider._TIME_TYPES:
			case PreferenceContentProvider._TIME_TYPE_ID:
				tableProvider = new TimeTypeTable(this.getContext()); break;

			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._ACTIVE_WORK_TIME_DEFINITION_ID:
			case PreferenceContentProvider._WORK_TIME_DEFINITIONS:
			case PreferenceContentProvider._WORK_TIME_DEFINITION_ID:
				 tableProvider = new WorkTimeDefinitionTable(this.getContext()); break;

			case PreferenceContentProvider._WORK_TIMES:
			case PreferenceContentProvider._WORK_TIME_ID:
				 tableProvider = new WorkTimeTable(this.getContext()); break;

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

		return rowsUpdated;
	}

	/**
	 * Turns a projection array into a set for the column check. null stays null, and duplicates
	 * collapse, e.g. {"_id","name","_id"} becomes a two-element set.
	 */
	private HashSet<String> columnsToCheck(String[] columns) {
		HashSet<String> returnValue = null;

		if (columns != null) {
			returnValue = new HashSet<String>(Arrays.asList(columns));
		}

		return returnValue;
	}

	/**
	 * Collects the keys of the ContentValues entries and ignores their values. null gives null,
	 * while an empty ContentValues gives an empty set, so an insert with no values passes an empty
	 * set where a query with a null projection passes null.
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
