/*
 * Defines the report_where table of the reporting database: its name, URI matcher codes, column
 * names, create and drop statements, and six seed rows that link reports to where conditions.
 * createTable builds the table and inserts the seeds, and updateTable drops the table and runs
 * createTable again. ReportWhere reads the rows directly through SQLiteDatabase, since every
 * content provider method here throws UnsupportedOperationException. The foreign keys cascade, so
 * once SQLite enforces them, deleting a referenced report, report column, condition or dynamic
 * value also removes the where row.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.TableBase;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A ReportWhereTable instance represents the where conditions of the report definitions.
 */
public class ReportWhereTable extends TableBase {

    // Table Details
    /**
     * The tables identifier
     */
    public static final int _TABLE_ID = 5090;

    /**
     * The table name.
     */
    public static final String TABLE_NAME = "report_where";

    /**
     * The table prefix.
     */
    public static final String TABLE_PREF = "rw";

    /**
     * The base path of this content provider.
     */
    public static final String BASE_PATH = "report_wheres";

    /**
     * The URI matcher code for multiple rows.
     */
    public static final int ITEMS = _TABLE_ID;

    /**
     * The URI matcher code for a single row.
     */
    public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;

    /**
     * The URI matcher code for multiple active rows.
     */
    public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;

    /**
     * The URI matcher code for a single active row.
     */
    public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;

    // Columns
    /**
     * Report foreign key column.
     */
    public static final String COLUMN_REPORT_ID = "rp_id";

    /**
     * Column foreign key column.
     */
    public static final String COLUMN_REPORT_COLUMN_ID = "rc_id";

    /**
     * Where condition foreign key column.
     */
    public static final String COLUMN_WHERE_CONDITION_ID = "wc_id";

    /**
     * Dynamic value 1 foreign key column.
     */
    public static final String COLUMN_DYNAMIC_VALUE_ID_1 = "dv_id_1";

    /**
     * Dynamic value 2 foreign key column.
     */
    public static final String COLUMN_DYNAMIC_VALUE_ID_2 = "dv_id_2";
    /**
     * Value 1 column.
     */
    public static final String COLUMN_VALUE_1 = TABLE_PREF + "_value_1";
    /**
     * Value 2 column.
     */
    public static final String COLUMN_VALUE_2 = TABLE_PREF + "_value_2";

    /**
     * All report where columns.
     */
    public static final String[] COLUMN_ALL = {"_id",
            ReportWhereTable.COLUMN_REPORT_ID, ReportWhereTable.COLUMN_REPORT_COLUMN_ID,
            ReportWhereTable.COLUMN_WHERE_CONDITION_ID, ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_1, ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_2, ReportWhereTable.COLUMN_VALUE_1, ReportWhereTable.COLUMN_VALUE_2};
    // Columns allowed
    public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();

    static {
        // Static initializers run in textual order, so this block has to follow COLUMN_ALL; placed
        // earlier, it would read a null array.
        COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
    }

    // SQL statements
    private static final String _DDL_CREATE_TABLE = "CREATE TABLE " + ReportWhereTable.TABLE_NAME
            + " ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ReportWhereTable.COLUMN_REPORT_ID + " INTEGER NOT NULL,"
            + ReportWhereTable.COLUMN_REPORT_COLUMN_ID + " INTEGER NOT NULL,"
            + ReportWhereTable.COLUMN_WHERE_CONDITION_ID + " INTEGER NOT NULL,"
            + ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_1 + " INTEGER,"
            + ReportWhereTable.COLUMN_DYNAMIC_VALUE_ID_2 + " INTEGER,"
            + ReportWhereTable.COLUMN_VALUE_1 + " TEXT,"
            + ReportWhereTable.COLUMN_VALUE_2 + " TEXT,"
            + "CONSTRAINT fk_report_where_report FOREIGN KEY (" + COLUMN_REPORT_ID + ") REFERENCES report (_id) ON DELETE CASCADE,"
            + "CONSTRAINT fk_report_where_report_column FOREIGN KEY (" + COLUMN_REPORT_COLUMN_ID + ") REFERENCES report_column (_id) ON DELETE CASCADE,"
            + "CONSTRAINT fk_report_where_where_condition FOREIGN KEY (" + COLUMN_WHERE_CONDITION_ID + ") REFERENCES where_condition (_id) ON DELETE CASCADE,"
            + "CONSTRAINT fk_report_where_dynamic_value_1 FOREIGN KEY (" + COLUMN_DYNAMIC_VALUE_ID_1 + ") REFERENCES dynamic_value (_id) ON DELETE CASCADE,"
            + "CONSTRAINT fk_report_where_dynamic_value_2 FOREIGN KEY (" + COLUMN_DYNAMIC_VALUE_ID_2 + ") REFERENCES dynamic_value (_id) ON DELETE CASCADE)";
    /**
     * IF EXISTS lets updateTable run even on a database where the table was never created.
     */
    private static final String _DDL_DROP_TABLE = "DROP TABLE IF EXISTS " + ReportWhereTable.TABLE_NAME;
    // Initial data
    private static final String _INSERT_INIT_DATA_1_PROJECT = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (1, 1, 12, 3,NULL,NULL,1,NULL);";
    /**
     * Like every seed row, this one lists values in DDL column order: _id, rp_id, rc_id, wc_id,
     * dv_id_1, dv_id_2, rw_value_1, rw_value_2. Here report 2 uses report column 12 and condition
     * 3 with the literal value 1, which ReportWhere places at ?1 of that condition's SQL.
     */
    private static final String _INSERT_INIT_DATA_2_PROJECT = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (2, 2, 12, 3,NULL,NULL,1,NULL);";
    private static final String _INSERT_INIT_DATA_3_PROJECT = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (3, 3, 12, 3,NULL,NULL,1,NULL);";
    /**
     * Unlike the project rows, this row sets dv_id_1 to 14 and has no literal value. ReportWhere
     * therefore uses dynamic value 14's SQL as value_1, or as the whole condition if that dynamic
     * value is marked ready.
     */
    private static final String _INSERT_INIT_DATA_3_CURRENT_MONTH = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (4, 3, 6, 3,14,NULL,NULL,NULL);";
    private static final String _INSERT_INIT_DATA_4_PROJECT = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (5, 4, 12, 3,NULL,NULL,1,NULL);";
    /**
     * Same shape as the current-month row, but for report 4 with dynamic value 17.
     */
    private static final String _INSERT_INIT_DATA_4_LAST_MONTH = "INSERT INTO " + ReportWhereTable.TABLE_NAME + " VALUES (6, 4, 6, 3,17,NULL,NULL,NULL);";

    /**
     * Constructor.
     */
    public ReportWhereTable(Context context) {
        // The context goes to TableBase; the cp methods below use the inherited CONTEXT to look up
        // their exception text.
        super(context);
    }

    /**
     * Creates table stuff partially.
     *
     * @param db The database instance.
     */
    public static void createTable(SQLiteDatabase db) {
        // Table
        db.execSQL(_DDL_CREATE_TABLE);
        // Initial data
        db.execSQL(_INSERT_INIT_DATA_1_PROJECT);
        // The seeds carry explicit _id values. createTable only runs on a freshly created table,
        // and updateTable drops the table first, so these ids cannot collide with existing rows.
        db.execSQL(_INSERT_INIT_DATA_2_PROJECT);
        db.execSQL(_INSERT_INIT_DATA_3_PROJECT);
        db.execSQL(_INSERT_INIT_DATA_3_CURRENT_MONTH);
        db.execSQL(_INSERT_INIT_DATA_4_PROJECT);
        db.execSQL(_INSERT_INIT_DATA_4_LAST_MONTH);
    }

    /**
     * Updates table stuff partially.
     *
     * @param db         The database instance.
     * @param oldVersion Old version before upgrade.
     * @param newVersion New version after upgrade.
     */
    public static void updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Dropping first discards every stored row; createTable then restores only the six seed
        // rows.
        db.execSQL(_DDL_DROP_TABLE);
        createTable(db);
    }

    /**
     * The cp methods all throw, so any call reaching this table through them fails before the data
     * is touched.
     */
    @Override
    public int cpDelete(SQLiteDatabase sqlDB, String id, int uriType, Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
    }

    @Override
    public Uri cpInsert(SQLiteDatabase sqlDB, int uriType, Uri uri, ContentValues values) {
        throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
    }

    @Override
    public Cursor cpQuery(SQLiteDatabase sqlDB, int uriType, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
    }

    @Override
    public int cpUpdate(SQLiteDatabase sqlDB, int uriType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
    }

    /**
     * Because this method throws too, no column set is ever checked against COLUMNS_ALLOWED
     * through it.
     */
    @Override
    public void cpCheckColumnsAllowed(int uriType, Set<String> allColumns, boolean isSelect) {
        throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
    }
}
