/*
 * Exposes the reporting data of the work-time app through an Android ContentProvider: reports,
 * report data, report types, report selects, template reports and dynamic values, each reached by
 * a content URI under one authority. Every operation matches the incoming URI to a code, picks the
 * table class that handles that code, and hands the work to it through the ITableContentProvider
 * methods, after checking the requested or written columns. Writes go only to the report table;
 * the other tables are read-only here. After each write the URI is passed to notifyChange, and
 * cursors returned by query register for that same URI, so open result sets learn of changes.
 */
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
import de.briberix.android.worktime.db.reporting.DynamicValuesTable;
import de.briberix.android.worktime.db.reporting.ReportSelectTable;
import de.briberix.android.worktime.db.reporting.ReportTable;
import de.briberix.android.worktime.db.reporting.ReportTypeTable;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.db.reporting.TemplateReportTable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds no per-request state beyond the two database helpers created in onCreate; each call builds
 * a fresh table object for the matched URI.
 */
public class ReportContentProvider extends ContentProvider
{
  /**
   * The authority which identifies this provider
   */
  private static final String _AUTHORITY = "de.briberix.android.worktime.contentprovider.reports";
  
  /**
   * The base paths for uris of this content provider
   */
  private static final String _BASE_PATH_ACTIVE = "active";
  /**
   * Each path yields a collection URI and, with a numeric suffix, a single-item URI (see the
   * matcher below).
   */
  private static final String _BASE_PATH_REPORTS = "reports";
  private static final String _BASE_PATH_REPORT_DATA = "report_data";
  private static final String _BASE_PATH_REPORT_TYPE = "report_types";
  private static final String _BASE_PATH_REPORT_SELECT = "report_selects";
  private static final String _BASE_PATH_TEMPLATE_REPORTS = "template_reports";
  private static final String _BASE_PATH_DYNAMIC_VALUES = "dynamic_values";
  
  //#####################################################################################################################
  //#####################################################################################################################
  //#####################################################################################################################

  /**
   * Uri definition including the complete base path
   */
  public static final Uri CONTENT_URI_REPORT = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_REPORTS);
  public static final Uri CONTENT_URI_ACTIVE_REPORT = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_ACTIVE + "/" + _BASE_PATH_REPORTS);
  public static final Uri CONTENT_URI_REPORT_DATA = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_REPORT_DATA);
  public static final Uri CONTENT_URI_REPORT_TYPE = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_REPORT_TYPE);
  public static final Uri CONTENT_URI_REPORT_SELECT = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_REPORT_SELECT);
  public static final Uri CONTENT_URI_TEMPLATE_REPORT = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_TEMPLATE_REPORTS);
  public static final Uri CONTENT_URI_DYNAMIC_VALUE = Uri.parse("content://" + _AUTHORITY + "/" + _BASE_PATH_DYNAMIC_VALUES);

  /**
   * Mime content types
   */
  public static final String CONTENT_TYPE_REPORT = ContentResolver.CURSOR_DIR_BASE_TYPE + "/reports";
  /**
   * getType returns these same report types for both plain and active report URIs.
   */
  public static final String CONTENT_ITEM_TYPE_REPORT = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/report";
  public static final String CONTENT_TYPE_REPORT_DATA = ContentResolver.CURSOR_DIR_BASE_TYPE + "/report_data";
  public static final String CONTENT_ITEM_TYPE_REPORT_DATA = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/report_data";
  public static final String CONTENT_TYPE_REPORT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/report_types";
  public static final String CONTENT_ITEM_TYPE_REPORT_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/report_type";
  public static final String CONTENT_TYPE_REPORT_SELECT = ContentResolver.CURSOR_DIR_BASE_TYPE + "/report_selects";
  public static final String CONTENT_ITEM_TYPE_REPORT_SELECT = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/report_select";
  public static final String CONTENT_TYPE_TEMPLATE_REPORT = ContentResolver.CURSOR_DIR_BASE_TYPE + "/template_reports";
  public static final String CONTENT_ITEM_TYPE_TEMPLATE_REPORT = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/template_report";
  public static final String CONTENT_TYPE_DYNAMIC_VALUE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/dynamic_values";
  public static final String CONTENT_ITEM_TYPE_DYNAMIC_VALUE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/dynamic_value";

  /**
   * Uri match codes
   */
  private static final int _REPORTS = ReportTable.ITEMS;
  /**
   * The match codes are taken from the table classes, so the codes in the switches below are the
   * same values those classes receive as uriType.
   */
  private static final int _ACTIVE_REPORTS = ReportTable.ACTIVE_ITEMS;
  private static final int _REPORT_ID = ReportTable.ITEM_ID;
  private static final int _ACTIVE_REPORT_ID = ReportTable.ACTIVE_ITEM_ID;
  
  /**
   * Report data shares ReportTable as its handler, but query routes it to a separate method that
   * reads two databases.
   */
  private static final int _REPORT_DATA = ReportTable.DATA_ITEMS;
  private static final int _REPORT_DATA_ID = ReportTable.DATA_ITEM_ID;
  
  private static final int _REPORT_TYPES = ReportTypeTable.ITEMS;
  private static final int _REPORT_TYPE_ID = ReportTypeTable.ITEM_ID;
  
  private static final int _REPORT_SELECTS = ReportSelectTable.ITEMS;
  private static final int _REPORT_SELECT_ID = ReportSelectTable.ITEM_ID;
  
  private static final int _TEMPLATE_REPORTS = TemplateReportTable.ITEMS;
  private static final int _TEMPLATE_REPORT_ID = TemplateReportTable.ITEM_ID;
  
  private static final int _DYNAMIC_VALUES = DynamicValuesTable.ITEMS;
  private static final int _DYNAMIC_VALUE_ID = DynamicValuesTable.ITEM_ID;
  
  
  /**
   * Matcher to check if a given Uri is found in the list of this content provider
   */
  private static final UriMatcher _UriMatcher = new UriMatcher(UriMatcher.NO_MATCH) {{

      // Registered in the double-brace initializer of an anonymous UriMatcher subclass; "#"
      // matches one numeric path segment. For example, reports/12 yields _REPORT_ID, while
      // reports/abc and any path not listed yield NO_MATCH (-1).
      addURI (_AUTHORITY, _BASE_PATH_REPORTS, _REPORTS);
      addURI (_AUTHORITY, _BASE_PATH_REPORTS + "/#", _REPORT_ID );

      addURI (_AUTHORITY, _BASE_PATH_REPORT_DATA, _REPORT_DATA);
      addURI (_AUTHORITY, _BASE_PATH_REPORT_DATA + "/#", _REPORT_DATA_ID);
      
      addURI (_AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_REPORTS, _ACTIVE_REPORTS);
      addURI (_AUTHORITY, _BASE_PATH_ACTIVE + "/" + _BASE_PATH_REPORTS + "/#", _ACTIVE_REPORT_ID);

      addURI (_AUTHORITY, _BASE_PATH_REPORT_TYPE, _REPORT_TYPES);
      addURI (_AUTHORITY, _BASE_PATH_REPORT_TYPE + "/#", _REPORT_TYPE_ID);
      
      addURI (_AUTHORITY, _BASE_PATH_REPORT_SELECT, _REPORT_SELECTS);
      addURI (_AUTHORITY, _BASE_PATH_REPORT_SELECT + "/#", _REPORT_SELECT_ID);
      
      addURI (_AUTHORITY, _BASE_PATH_TEMPLATE_REPORTS, _TEMPLATE_REPORTS);
      addURI (_AUTHORITY, _BASE_PATH_TEMPLATE_REPORTS + "/#", _TEMPLATE_REPORT_ID);
      
      addURI (_AUTHORITY, _BASE_PATH_DYNAMIC_VALUES, _DYNAMIC_VALUES);
      addURI (_AUTHORITY, _BASE_PATH_DYNAMIC_VALUES + "/#", _DYNAMIC_VALUE_ID);
      
    }
  };

  /**
   * The shared DBHelper
   */
  private DbHelper _DataDbHelper;
  
  /**
   * The shared DBHelper
   */
  private ReportingDBHelper _ReportingDbHelper;
  
  
  /**
   * Returns a Set of the ContentValues keys (columns/attributes) or null if Set is null
   * @param columnsAndValues The entries of the ContentValues
   * @return The set of keys or null
   */
  private HashSet<String> columnsToCheck (Set<Map.Entry<String, Object>> columnsAndValues)
  {
    // Stays null when no values are given, so null reaches cpCheckColumnsAllowed rather than an
    // empty set.
    HashSet<String> returnValue = null;
    
    if (columnsAndValues != null)
    {
      returnValue = new HashSet<String>();
      for (Map.Entry<String, Object> entry : columnsAndValues)
      {
        // Only the column names are kept; the values are ignored, since the check concerns which
        // columns are touched.
        returnValue.add(entry.getKey());
      }
    }

    return returnValue;
  }
  
  
  /**
   * Returns a HashSet of the given Array or null if Array is null
   * @param cols The Array of columns
   * @return The set of columns or null
   */
  private HashSet<String> columnsToCheck (String[] cols)
  {
    // A null projection, which in query means all columns, is passed on as null instead of an
    // empty set.
    HashSet<String> returnValue = null;
    
    if (cols != null)
    {
      // Duplicate names collapse: {"a","b","a"} becomes a set of two entries.
      returnValue = new HashSet<String>(Arrays.asList(cols));
    }

    return returnValue;
  }
  
  
  @Override
  public int delete (Uri uri, String selection, String[] selectionArgs)
  {
    // For a match the code is one of the constants above; NO_MATCH falls to the default branch and
    // throws.
    int uriType = _UriMatcher.match(uri), rowsDeleted = 0;
    SQLiteDatabase db = _ReportingDbHelper.getWritableDatabase();
    ITableContentProvider tableProvider = null;
    // For an item URI such as reports/7 this is "7"; for a collection URI it is the last path
    // word, such as "reports", so the table provider must decide from uriType whether the id
    // applies.
    String id = uri.getLastPathSegment(); // used by certain table providers
        
    switch (uriType)
    {
      // Active Reports
      case _ACTIVE_REPORTS:
      case _ACTIVE_REPORT_ID:
      // Reports
      case _REPORTS:
      // Report data deletes are also handled by ReportTable; type, select, template and dynamic
      // value URIs are rejected.
      case _REPORT_ID:
      case _REPORT_DATA:
      case _REPORT_DATA_ID:
        tableProvider = new ReportTable(getContext());
        break;
      
    default:
      throw new IllegalArgumentException (getContext().getString(R.string.ex_illegal_uri) + uri);
    }
    
    // Every case that does not throw sets the provider, so this check always passes here.
    if (tableProvider != null)
    {
      rowsDeleted = tableProvider.cpDelete(db, id, uriType, uri, selection, selectionArgs);
    }

    // Notify the different resolver that contents have changed
    getContext().getContentResolver().notifyChange(uri, null);

    // Listeners are notified even when no row was deleted.
    return rowsDeleted;
  }

  
  @Override
  public String getType (Uri uri)
  {
    // Unlike the other operations, an unmatched URI does not throw here; no case matches, so null
    // is returned.
    int uriType = _UriMatcher.match(uri);
    String returnValue = null;
    
    switch (uriType)
    {
      case _ACTIVE_REPORTS:
      // Active and plain report URIs report the same MIME types, so callers cannot tell them apart
      // by type.
      case _REPORTS:
        returnValue = ReportContentProvider.CONTENT_TYPE_REPORT;
        break;

      case _ACTIVE_REPORT_ID:
      case _REPORT_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_REPORT;
        break;
        
      case _REPORT_DATA:
        returnValue = ReportContentProvider.CONTENT_TYPE_REPORT_DATA;
        break;
        
      case _REPORT_DATA_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_REPORT_DATA;
        break;
        
      case _REPORT_TYPES:
        returnValue = ReportContentProvider.CONTENT_TYPE_REPORT_TYPE;
        break;
        
      case _REPORT_TYPE_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_REPORT_TYPE;
        break;
         
      case _REPORT_SELECTS:
        returnValue = ReportContentProvider.CONTENT_TYPE_REPORT_SELECT;
        break;
        
      case _REPORT_SELECT_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_REPORT_SELECT;
        break;
      
      case _DYNAMIC_VALUES:
        returnValue = ReportContentProvider.CONTENT_TYPE_DYNAMIC_VALUE;
        break;
        
      case _DYNAMIC_VALUE_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_DYNAMIC_VALUE;
        break;
        
      case _TEMPLATE_REPORTS:
        returnValue = ReportContentProvider.CONTENT_TYPE_TEMPLATE_REPORT;
        break;
        
      case _TEMPLATE_REPORT_ID:
        returnValue = ReportContentProvider.CONTENT_ITEM_TYPE_TEMPLATE_REPORT;
        break;
    }

    return returnValue;
  }

  
  @Override
  public Uri insert (Uri uri, ContentValues values)
  {
    Uri returnValue = null;
    int uriType = _UriMatcher.match(uri);
    SQLiteDatabase db = _ReportingDbHelper.getWritableDatabase();
    ITableContentProvider tableProvider = null;
    
    switch (uriType)
    {
      // Reports
      case _REPORTS:
      // Inserts are accepted on item and report-data URIs as well; ReportTable decides from
      // uriType what to do with them.
      case _REPORT_ID:
      case _ACTIVE_REPORTS:
      case _ACTIVE_REPORT_ID:
      case _REPORT_DATA:
      case _REPORT_DATA_ID:
        tableProvider = new ReportTable(getContext());
        break;
      
    default:
      throw new IllegalArgumentException (getContext().getString(R.string.ex_illegal_uri) + uri);
    }
    
    if (tableProvider != null)
    {
      // The check runs before the insert and receives false as its last argument, while query
      // passes true; what the flag changes lies inside the table classes.
      tableProvider.cpCheckColumnsAllowed(uriType, columnsToCheck(values.valueSet()), false);
      // The returned URI comes from the table class; the notification below is sent on the request
      // URI, not on that result.
      returnValue = tableProvider.cpInsert(db, uriType, uri, values);
    }
    
    // Notify the different resolver that contents have changed
    getContext().getContentResolver().notifyChange(uri, null);
    
    return returnValue;
  }

  
  @Override
  public boolean onCreate()
  {
    // Only constructs the helpers; each operation opens its database on demand with
    // getReadableDatabase or getWritableDatabase.
    _ReportingDbHelper = new ReportingDBHelper(getContext());
    // The data helper is used only by report-data queries; every other operation works on the
    // reporting database.
    _DataDbHelper = new DbHelper(getContext());
    
    return false;
  }

  
  @Override
  public Cursor query (Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    Cursor returnValue = null;
    ITableContentProvider tableProvider = null;
    int uriType = _UriMatcher.match(uri);

    switch (uriType)
    {
      // ReportData is handled differently
      case _REPORT_DATA:
      case _REPORT_DATA_ID:
        // Report data gets both the reporting and the data database, and the result comes straight
        // from getReportData; tableProvider stays null, so the column check and cpQuery below are
        // skipped for these URIs.
        ReportTable table = new ReportTable(getContext());
        
        returnValue = table.getReportData(_ReportingDbHelper.getReadableDatabase(), _DataDbHelper.getReadableDatabase(),
            uriType, uri, projection, selection, selectionArgs, sortOrder);
        break;
      
      // Report
      case _REPORTS:
      case _REPORT_ID:
      case _ACTIVE_REPORTS:
      case _ACTIVE_REPORT_ID:
        tableProvider = new ReportTable(getContext());
        break;
        
      // Report Types
      case _REPORT_TYPE_ID:
      case _REPORT_TYPES:
        tableProvider = new ReportTypeTable(getContext());
        break;

      // Report Select
      case _REPORT_SELECT_ID:
      case _REPORT_SELECTS:
        tableProvider = new ReportSelectTable(getContext());
        break;

      // Template Reports
      case _TEMPLATE_REPORT_ID:
      case _TEMPLATE_REPORTS:
        tableProvider = new TemplateReportTable(getContext());
        break;
        
      // Dynamic Values
      case _DYNAMIC_VALUE_ID:
      case _DYNAMIC_VALUES:
        tableProvider = new DynamicValuesTable(getContext());
        break;
        
    default:
      throw new IllegalArgumentException (getContext().getString(R.string.ex_illegal_uri) + uri);
    }  

    if (tableProvider != null)
    {
      // The readable database is opened only for the generic path, after the URI has been matched,
      // so unknown URIs throw before any database is opened.
      SQLiteDatabase db = _ReportingDbHelper.getReadableDatabase();
      // Runs before the query; an illegal projection stops it before any SQL is issued.
      tableProvider.cpCheckColumnsAllowed(uriType, columnsToCheck(projection), true);
      returnValue = tableProvider.cpQuery(db, uriType, uri, projection, selection, selectionArgs, sortOrder);
    }

    // Make sure that potential listeners are getting notified
    if (returnValue != null)
    {
      // Registers the cursor for the request URI, including the report-data cursor, so a later
      // notifyChange from delete, insert or update reaches it.
      returnValue.setNotificationUri(getContext().getContentResolver(), uri);
    }

    return returnValue;
  }

  
  @Override
  public int update (Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    int rowsUpdated = 0;
    int uriType = _UriMatcher.match(uri);
    SQLiteDatabase db = _ReportingDbHelper.getWritableDatabase();
    ITableContentProvider tableProvider = null;

    switch (uriType)
    {
      case _REPORTS:
      case _ACTIVE_REPORTS:
      case _ACTIVE_REPORT_ID:
      case _REPORT_ID:
        // Updates cover reports and active reports only; report-data URIs, which insert and delete
        // accept, are rejected here.
        tableProvider = new ReportTable(getContext());
        break;
        
    default:
      throw new IllegalArgumentException (getContext().getString(R.string.ex_illegal_uri) + uri);
    }
    
    if (tableProvider != null)
    {
      // Same column check as insert, with the flag false, applied to the names of the columns
      // being written.
      tableProvider.cpCheckColumnsAllowed(uriType, columnsToCheck(values.valueSet()), false);
      rowsUpdated = tableProvider.cpUpdate(db, uriType, uri, values, selection, selectionArgs);
    }
    
    // Notify the different resolver that contents have changed
    getContext().getContentResolver().notifyChange(uri, null);

    // The count comes from cpUpdate; notifyChange has already been sent whether or not any row
    // changed.
    return rowsUpdated;
  }

}
