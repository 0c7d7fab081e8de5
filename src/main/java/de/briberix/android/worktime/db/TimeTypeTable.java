/*
 * Maps content-provider URI match codes to SQLite operations on a table of time types, and
 * protects the built-in rows from user edits. createTable builds the table and two views, then
 * seeds five built-in rows whose user-defined flag is 0. The delete, insert and update methods
 * scope every write by that flag. Queries read only from the views. The inherited CONTEXT supplies
 * the localized messages for the exceptions.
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

public class TimeTypeTable extends TableBase {

    /**
     * These are the match codes that every cp method switches on. ITEM_ID and ACTIVE_ITEM_ID
     * address one row by the last URI path segment. The ACTIVE_ variants also require tt_is_active
     * = 1.
     */
    public static final int _TABLE_ID = 20;
    public static final int ITEMS = 20;
    public static final int ITEM_ID = 22;
    public static final int ACTIVE_ITEMS = 24;
    public static final int ACTIVE_ITEM_ID = 26;

    /**
     * BASE_PATH also names the union view, "all_time_types". TABLE_PREF is the table alias inside
     * the select view.
     */
    public static final String BASE_PATH = "time_types";
    public static final String TABLE_PREF = "tt";
    public static final String TABLE_NAME = "time_type";
    public static final String SELECT_VIEW_NAME = "view_" + TABLE_NAME;
    public static final String VIEW_ALL = "all_" + BASE_PATH;

    /** Pre selected columns */
    public static final String COLUMN_SELECT_PROJECT_NAME = "pj_name";
    public static final String COLUMN_SELECT_PROJECT_COMMENT = "pj_comment";
    /**
     * Columns prefixed with tt_ are stored in the time type table. pj_name and pj_comment only
     * exist in the select view, where they are joined in from projects.
     */
    public static final String COLUMN_NAME = "tt_name";
    public static final String COLUMN_COMMENT = "tt_comment";
    public static final String COLUMN_FACTOR = "tt_factor";
    public static final String COLUMN_IS_OVERTIME = "tt_is_overtime";
    public static final String COLUMN_PROJECT_ID = "pj_id";
    public static final String COLUMN_IS_USER_DEFINIED = "tt_is_user_definied";
    public static final String COLUMN_IS_ACTIVE = "tt_is_active";
    /**
     * tt_all is not a table column; only VIEW_ALL produces it. When this text appears in a query's
     * where clause, cpQuery reads from VIEW_ALL instead of the select view.
     */
    public static final String COLUMN_WITH_ALL = "tt_all";

    /** column lists of the table and of the select view */
    public static final String[] COLUMN_ALL = {BaseColumns._ID,
        COLUMN_PROJECT_ID, COLUMN_NAME, COLUMN_COMMENT, COLUMN_FACTOR,
        COLUMN_IS_OVERTIME, COLUMN_IS_USER_DEFINIED, COLUMN_IS_ACTIVE};
    /**
     * This list extends COLUMN_ALL with the two project columns that only the select view exposes.
     */
    public static final String[] COLUMN_ALL_SELECT = {BaseColumns._ID,
        COLUMN_PROJECT_ID, COLUMN_NAME, COLUMN_COMMENT, COLUMN_FACTOR,
        COLUMN_IS_OVERTIME, COLUMN_IS_USER_DEFINIED, COLUMN_IS_ACTIVE,
        COLUMN_SELECT_PROJECT_NAME, COLUMN_SELECT_PROJECT_COMMENT};

    /**
     * Both sets are filled in the static block and checked by cpCheckColumnsAllowed.
     */
    public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
    public static final HashSet<String> COLUMNS_ALLOWED_SELECT = new HashSet<String>();

    /**
     * The UNIQUE name makes an insert or rename to an existing name fail. New rows default to
     * user-defined 1 and active 1. When SQLite enforces foreign keys, deleting a project also
     * deletes its time types.
     */
    private static final String _DDL_CREATE_TABLE =
        "CREATE TABLE " + TABLE_NAME + " (" + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
        + COLUMN_PROJECT_ID + " INTEGER,"
        + COLUMN_NAME + " TEXT NOT NULL UNIQUE," // name is an UNIQUE!
        + COLUMN_COMMENT + " TEXT,"
        + COLUMN_FACTOR + " REAL NOT NULL DEFAULT 0,"
        + COLUMN_IS_OVERTIME + " INTEGER NOT NULL DEFAULT 0,"
        + COLUMN_IS_USER_DEFINIED + " INTEGER NOT NULL DEFAULT 1,"
        + COLUMN_IS_ACTIVE + " INTEGER NOT NULL DEFAULT 1," // "boolean" value
        // relationship (if DEL cascade)
        + "CONSTRAINT pj_tt FOREIGN KEY (" + COLUMN_PROJECT_ID + ")"
        + " REFERENCES projects (" + BaseColumns._ID +") ON DELETE CASCADE)";

    /**
     * The LEFT OUTER JOIN keeps time types that have no project. For those rows pj_name and
     * pj_comment are null.
     */
    private static final String _DDL_CREATE_SELECT_VIEW =
        "CREATE VIEW IF NOT EXISTS " + SELECT_VIEW_NAME + " AS"
        + " SELECT " + TABLE_PREF + ".*,"
        + "pj.pj_name AS pj_name,"
        + "pj.pj_comment AS pj_comment"
        + " FROM " + TABLE_NAME + " " + TABLE_PREF
        + " LEFT OUTER JOIN projects pj"
        + " ON pj._id = " + TABLE_PREF + "." + COLUMN_PROJECT_ID;

    /**
     * Builds one constant row with _id -100 and unions it with every row of the select view,
     * giving each row tt_all = 1. Plain UNION also drops duplicate rows. The constant row has
     * active 1, so filters on active rows still return it.
     */
    private static final String _DDL_CREATE_ALL_VIEW =
        "CREATE VIEW IF NOT EXISTS " + VIEW_ALL + " AS"
        + " SELECT -100 AS " + BaseColumns._ID + "," + "null AS " + COLUMN_PROJECT_ID
        + "," + "'tt_default_all_name' AS " + COLUMN_NAME + "," + "'tt_default_all_comment' AS " + COLUMN_COMMENT
        + "," + "0 AS " + COLUMN_FACTOR + "," + "0 AS " + COLUMN_IS_OVERTIME
        + "," + "0 AS " + COLUMN_IS_USER_DEFINIED + "," + "1 AS " + COLUMN_IS_ACTIVE
        + "," + "'pj_default_all_name' AS " + COLUMN_SELECT_PROJECT_NAME + "," + "'pj_default_all_coment' AS " + COLUMN_SELECT_PROJECT_COMMENT
        + "," + "1 AS " + COLUMN_WITH_ALL
        + " UNION"
        + " SELECT *,1 AS " + COLUMN_WITH_ALL + " FROM " + SELECT_VIEW_NAME;

    /**
     * Each of these prefixes gets a view or table name appended in updateTable.
     */
    private static final String _DDL_DROP_VIEW
        = "DROP VIEW IF EXISTS ";
    private static final String _DDL_DROP_TABLE
        = "DROP TABLE IF EXISTS ";

    // intial values
    private static final String _INSERT_INIT_DATA_WORKTIME =
        "INSERT INTO " + TABLE_NAME
        + " VALUES (1, null"
        + ", 'tt_worktime_name'"
        + ", 'tt_worktime_comment'"
        + ", 1.0"
        + ", 0"
        + ", 0"
        + ", 1"
        + "); ";
    /**
     * Seed values are positional in DDL column order: id, project, name, comment, factor, overtime
     * flag, user-defined flag, active flag. This one has factor 1.0 and overtime 1.
     */
    private static final String _INSERT_INIT_DATA_OVERTIME =
        "INSERT INTO " + TABLE_NAME
        + " VALUES (2, null"
        + ", 'tt_overtime_name'"
        + ", 'tt_overtime_comment'"
        + ", 1.0"
        + ", 1"
        + ", 0"
        + ", 1"
        + "); ";
    /**
     * Factor -1.0 with overtime 1. The user-defined flag of 0 is what keeps every seed row out of
     * reach of cpDelete.
     */
    private static final String _INSERT_INIT_DATA_OVERTIME_COMPENSATION =
        "INSERT INTO " + TABLE_NAME
        + " VALUES (3, null"
        + ", 'tt_overtime_compensation_name'"
        + ", 'tt_overtime_compensation_comment'"
        + ", -1.0"
        + ", 1"
        + ", 0"
        + ", 1"
        + "); ";
    /**
     * Vacation and holiday are both seeded with factor 0.0 and overtime 0.
     */
    private static final String _INSERT_INIT_DATA_VACATION =
        "INSERT INTO " + TABLE_NAME
        + " VALUES (4, null"
        + ", 'tt_vacation_name'"
        + ", 'tt_vacation_comment'"
        + ", 0.0"
        + ", 0"
        + ", 0"
        + ", 1"
        + "); ";
    private static final String _INSERT_INIT_DATA_HOLIDAY =
        "INSERT INTO " + TABLE_NAME
        + " VALUES (5, null"
        + ", 'tt_holiday_name'"
        + ", 'tt_holiday_comment'"
        + ", 0.0"
        + ", 0"
        + ", 0"
        + ", 1"
        + "); ";

    static {
        // The sets are filled at class load, so the column checks see the full lists before any
        // instance is used.
        COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
        COLUMNS_ALLOWED_SELECT.addAll(Arrays.asList(COLUMN_ALL_SELECT));
    }

    public TimeTypeTable(Context context) {
        super(context);
    }

    /**
     * The table must exist before the views that select from it. The seeds use explicit ids 1 to
     * 5, which only works on a freshly created table. CREATE TABLE has no IF NOT EXISTS, so a
     * second call on the same database throws.
     */
    public static void createTable(SQLiteDatabase database) {
        database.execSQL(_DDL_CREATE_TABLE);
        database.execSQL(_DDL_CREATE_SELECT_VIEW);
        database.execSQL(_DDL_CREATE_ALL_VIEW);
        // initial data
        database.execSQL(_INSERT_INIT_DATA_WORKTIME);
        database.execSQL(_INSERT_INIT_DATA_OVERTIME);
        database.execSQL(_INSERT_INIT_DATA_OVERTIME_COMPENSATION);
        database.execSQL(_INSERT_INIT_DATA_VACATION);
        database.execSQL(_INSERT_INIT_DATA_HOLIDAY);
    }

    /**
     * Drops the views first, since they depend on the table, then the table itself, then rebuilds
     * everything. Whatever the versions, this loses all user-defined rows and restores the five
     * seeds.
     */
    public static void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.execSQL(_DDL_DROP_VIEW + VIEW_ALL);
        database.execSQL(_DDL_DROP_VIEW + SELECT_VIEW_NAME);
        database.execSQL(_DDL_DROP_TABLE + TABLE_NAME);
        createTable(database);
    }

    /**
     * Every case adds tt_is_user_definied = 1, so the seeded rows can never be deleted here. The
     * caller's where is wrapped in parentheses so that an OR cannot escape that guard. For
     * example, "a=1 OR b=2" becomes "tt_is_user_definied = 1 AND (a=1 OR b=2)". Returns the count
     * of deleted rows.
     */
    @Override
    public int cpDelete(SQLiteDatabase database, String rowId,
        int uriId, Uri uri, String where, String[] params) {
        int rowsDeleted = 0;
        switch (uriId) {
            case ITEMS:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_USER_DEFINIED + " = 1"
                        , null);
                } else {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_USER_DEFINIED + " = 1 AND (" + where + ")"
                        , params);
                } break;
            case ITEM_ID:
                if (TextUtils.isEmpty(where)) {
                    // rowId binds to the single _id placeholder. In the branches below, withRowId
                    // puts rowId first because "_id=?" comes before the caller's placeholders.
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?"
                        , new String[] {rowId});
                } else {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?" + " AND (" + where + ")"
                        , withRowId(rowId, params));
                } break;
            // The ACTIVE_ cases additionally match only rows whose active flag is 1.
            case ACTIVE_ITEMS:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_ACTIVE + " = 1" + " AND " + COLUMN_IS_USER_DEFINIED + " = 1"
                        , null);
                } else {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_ACTIVE + " = 1" + " AND " + COLUMN_IS_USER_DEFINIED + " = 1" + " AND (" + where + ")"
                        , params);
                } break;
            case ACTIVE_ITEM_ID:
                if (TextUtils.isEmpty(where)) {
                    rowsDeleted = database.delete(TABLE_NAME
                        , COLUMN_IS_ACTIVE + " = 1" + " AND " + COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=?"
                        , new String[] {rowId});
                } else {
                    rowsDeleted = database.delete(TABLE_NAME
                        ,  COLUMN_IS_ACTIVE + " = 1" + " AND " + COLUMN_IS_USER_DEFINIED + " = 1" + " AND " + BaseColumns._ID + "=?" + " AND (" + where + ")"
                        , withRowId(rowId, params));
                } break;
            default:
                throw new IllegalArgumentException(
                    CONTEXT.getString(R.string.ex_illegal_uri) + uri);
        }
        return rowsDeleted;
    }

    @Override
    public Uri cpInsert(SQLiteDatabase database, int uriId, Uri uri, ContentValues values) {
        Uri returnUri = null;
        values.remove(BaseColumns._ID);
        switch (uriId) {
            case ITEMS:
                break;
            case ITEM_ID:
            case ACTIVE_ITEM_ID:
                throw new UnsupportedOperationException(
                    CONTEXT.getString(R.string.ex_unsupported_operation));
            case ACTIVE_ITEMS:
                values.put(COLUMN_IS_ACTIVE, 1);
                break;
            default:
                    throw new IllegalArgumentException(
                        CONTEXT.getString(R.string.ex_illegal_uri) + uri);
        }
        values.put(COLUMN_IS_USER_DEFINIED, 1);
        long id = database.insert(TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example on a duplicate name, and then
        // this returns null. If the id is 6 and the uri ends in time_types, the result ends in
        // time_types/6.
        if (id > 0) {
            returnUri = Uri.withAppendedPath(uri, String.valueOf(id));
        }
        return returnUri;
    }

    @Override
    public Cursor cpQuery(SQLiteDatabase database, int uriId, Uri uri, String[] projection,
        String where, String params[], String sort) {
        // SQLiteQueryBuilder ANDs the URI conditions added with appendWhere with the caller's
        // where. ITEM_ID escapes the last path segment as a quoted string literal.
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        switch (uriId) {
            case ITEMS:
                break;
            case ACTIVE_ITEMS:
                builder.appendWhere(COLUMN_IS_ACTIVE + " = 1");
                break;
            case ITEM_ID:
                builder.appendWhere(BaseColumns._ID + "=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            case ACTIVE_ITEM_ID:
                // appendWhere concatenates raw text, so the trailing " AND " is needed before the
                // _id condition appended next.
                builder.appendWhere(COLUMN_IS_ACTIVE + " = 1" + " AND ");
                builder.appendWhere(BaseColumns._ID + "=");
                builder.appendWhereEscapeString(uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException(
                    CONTEXT.getString(R.string.ex_illegal_uri) + uri);
        }
        // Any where containing "tt_all" switches the query to VIEW_ALL. For example, ACTIVE_ITEMS
        // with where "tt_all = 1" returns the -100 row plus every active row. Without it the
        // select view is used, and that view has no tt_all column.
        if (!TextUtils.isEmpty(where) && where.contains(COLUMN_WITH_ALL)) {
            builder.setTables(VIEW_ALL);
        } else {
            builder.setTables(SELECT_VIEW_NAME);
        }
        return builder.query(database, projection, where, params, null, null, sort);
    }

    /**
     * Removes _id and the user-defined flag, then updates in two passes. The first pass applies
     * all values to user-defined rows. The second drops the descriptive columns and applies what
     * remains, such as tt_is_active, to built-in rows. For example, {tt_name:"X", tt_is_active:0}
     * renames only user rows but deactivates both kinds. The two counts are summed.
     */
    @Override
    public int cpUpdate(SQLiteDatabase database, int uriId, Uri uri, ContentValues values,
        String selections, String[] params) {
        int rowsUpdated = 0;

        // remove columns can't be updated.
        values.remove(BaseColumns._ID);
        values.remove(COLUMN_IS_USER_DEFINIED); // no user can change this attr.

        // If only _id or the flag was supplied, nothing runs and the method returns 0.
        if (values.size() > 0) {
            // rowId is read only by the ITEM_ID and ACTIVE_ITEM_ID cases.
            String rowId = uri.getLastPathSegment();
            switch (uriId) {
                case ITEMS:
                    if (TextUtils.isEmpty(selections)) {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_USER_DEFINIED + " = 1"
                            , null);
                    } else {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_USER_DEFINIED + " = 1 AND (" + selections + ")"
                            , params);
                    }
                    // none user defined data update
                    values.remove(COLUMN_NAME);
                    values.remove(COLUMN_COMMENT);
                    values.remove(COLUMN_FACTOR);
                    values.remove(COLUMN_IS_OVERTIME);
                    values.remove(COLUMN_PROJECT_ID);
                    // The second pass runs only if a column the built-in rows may change is left.
                    // Because the two passes match flag 1 and flag 0, they touch disjoint rows.
                    if (values.size() > 0) {
                        if (TextUtils.isEmpty(selections)) {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_USER_DEFINIED + " = 0"
                                , null);
                        } else {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_USER_DEFINIED + " = 0 AND (" + selections + ")"
                                , params);
                        }
                    }
                    break;
                case ITEM_ID:
                    if (TextUtils.isEmpty(selections)) {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?"
                            , new String[] {rowId});
                    } else {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?" + " AND (" + selections + ")"
                            , withRowId(rowId, params));
                    }
                    // none user defined data update
                    values.remove(COLUMN_NAME);
                    values.remove(COLUMN_COMMENT);
                    values.remove(COLUMN_FACTOR);
                    values.remove(COLUMN_IS_OVERTIME);
                    values.remove(COLUMN_PROJECT_ID);
                    if (values.size() > 0) {
                        if (TextUtils.isEmpty(selections)) {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=?"
                                , new String[] {rowId});
                        } else {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=?" + " AND (" + selections + ")"
                                , withRowId(rowId, params));
                        }
                    }
                    break;
                // The active condition is evaluated against the row before it changes. So setting
                // tt_is_active to 0 works through these URIs, but inactive rows cannot be
                // reactivated through them.
                case ACTIVE_ITEMS:
                    if (TextUtils.isEmpty(selections)) {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1"
                            , null);
                    } else {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND (" + selections + ")"
                            , params);
                    }
                    // none user defined data update
                    values.remove(COLUMN_NAME);
                    values.remove(COLUMN_COMMENT);
                    values.remove(COLUMN_FACTOR);
                    values.remove(COLUMN_IS_OVERTIME);
                    values.remove(COLUMN_PROJECT_ID);
                    if (values.size() > 0) {
                        if (TextUtils.isEmpty(selections)) {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0"
                                , null);
                        } else {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND (" + selections + ")"
                                , params);
                        }
                    }
                    break;
                case ACTIVE_ITEM_ID:
                    if (TextUtils.isEmpty(selections)) {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?"
                            , new String[] {rowId});
                    } else {
                        rowsUpdated = database.update(TABLE_NAME, values
                            , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 1 AND " + BaseColumns._ID + "=?" + " AND (" + selections + ")"
                            , withRowId(rowId, params));
                    }
                    // none user defined data update
                    values.remove(COLUMN_NAME);
                    values.remove(COLUMN_COMMENT);
                    values.remove(COLUMN_FACTOR);
                    values.remove(COLUMN_IS_OVERTIME);
                    values.remove(COLUMN_PROJECT_ID);
                    if (values.size() > 0) {
                        if (TextUtils.isEmpty(selections)) {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=?"
                                , new String[] {rowId});
                        } else {
                            rowsUpdated += database.update(TABLE_NAME, values
                                , COLUMN_IS_ACTIVE + " = 1 AND " + COLUMN_IS_USER_DEFINIED + " = 0 AND " + BaseColumns._ID + "=?" + " AND (" + selections + ")"
                                , withRowId(rowId, params));
                        }
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown URI: " + uri);
            }
        }
        return rowsUpdated;
    }

    @Override
    public void cpCheckColumnsAllowed(int uriId, Set<String> colums, boolean isOnlySelect) {
        if (null != colums && colums.size() > 0) {
            HashSet<String> testColumnSet = null;
            if (isOnlySelect) {
                testColumnSet = COLUMNS_ALLOWED_SELECT;
            } else {
                testColumnSet = COLUMNS_ALLOWED;
            }
            switch (uriId) {
                case ITEMS:
                case ITEM_ID:
                case ACTIVE_ITEMS:
                case ACTIVE_ITEM_ID:
                    if (!testColumnSet.containsAll(colums)) {
                        throw new IllegalArgumentException(
                            CONTEXT.getString(R.string.ex_illegal_columns));
                    } break;
                default:
                    throw new IllegalArgumentException(
                        CONTEXT.getString(R.string.ex_illegal_uri));
            }
        }
    }

    /**
     * Builds the bound arguments for "_id=? AND (selection)" by putting rowId first, in
     * placeholder order. For example, ("7", ["a","b"]) gives ["7","a","b"], and null params gives
     * ["7"].
     */
    private static String[] withRowId(String rowId, String[] params) {
        if (null == params) {
            return new String[] {rowId};
        }
        String[] result = new String[params.length + 1];
        result[0] = rowId;
        System.arraycopy(params, 0, result, 1, params.length);
        return result;
    }

}
