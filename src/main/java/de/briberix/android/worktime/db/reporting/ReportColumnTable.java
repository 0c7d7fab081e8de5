/*
 * Defines the report_column table, a fixed catalogue of source columns that reports can use. Each
 * row belongs to a report type and carries a SQL data type and a three-digit flag for whether the
 * column may appear in select, where and group by. createTable builds the table and seeds twelve
 * rows with fixed ids, and updateTable drops the table and repeats that. The content-provider
 * methods inherited from TableBase all throw, so rows are only reachable through direct SQL on the
 * database.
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

public class ReportColumnTable extends TableBase {

	///////////////////////////////////////////////////////////////////////////
	// Table Attributes
	///////////////////////////////////////////////////////////////////////////
	public static final String TABLE_NAME = "report_column";
	public static final String TABLE_PREF = "rc";

	/**
	 * Holds the _id of the owning report_type row; the DDL makes it a foreign key with ON DELETE
	 * CASCADE, so deleting a report type removes its columns. All seeded rows use report type 1.
	 */
	public static final String COLUMN_REPORT_TYPE_ID = "rt_id";

	/**
	 * Must be unique across the whole table, not only per report type, because of the UNIQUE
	 * constraint; a second report type reusing a name such as pj_name would fail to insert.
	 */
	public static final String COLUMN_COLUMN_NAME = "rc_column_name";
	public static final String COLUMN_COLUMN_AS_NAME = "rc_column_as_name";

	public static final String COLUMN_DATA_TYPE = "rc_column_data_type";
	/**
	 * Three-digit flag: hundreds digit allows select, tens digit allows where, units digit allows
	 * group by, with 1 meaning yes. Example: 110 allows select and where but not group by, 100
	 * allows select only, and the default 111 allows all three.
	 */
	public static final String COLUMN_SELECT_WHERE_GROUP = "rc_select_where_group";

	///////////////////////////////////////////////////////////////////////////
	// Columns
	///////////////////////////////////////////////////////////////////////////
	/** All columns of the table */
	public static final String[] COLUMN_ALL = {
		"_id",
		COLUMN_REPORT_TYPE_ID,
		COLUMN_COLUMN_NAME,
		COLUMN_COLUMN_AS_NAME,
		COLUMN_DATA_TYPE,
		COLUMN_SELECT_WHERE_GROUP
		};

	/** Allowed column names of the table */
	public static final HashSet<String> COLUMNS_ALLOWED = new HashSet<String>();
	static {
		COLUMNS_ALLOWED.addAll(Arrays.asList(COLUMN_ALL));
	}

	///////////////////////////////////////////////////////////////////////////
	// Raw Uris
	///////////////////////////////////////////////////////////////////////////
	public static final int _TABLE_ID = 5050;

	public static final String BASE_PATH = "report_columns";
	/**
	 * Uri match codes are 5050 plus offsets defined in TableBase; ITEMS uses 5050 itself.
	 */
	public static final int ITEM_ID = _TABLE_ID + _ITEM_ID_OFFSET;
	public static final int ITEMS = _TABLE_ID;

	public static final int ACTIVE_ITEM_ID = _TABLE_ID + _ACTIVE_ITEM_ID_OFFSET;
	public static final int ACTIVE_ITEMS = _TABLE_ID + _ACTIVE_ITEMS_OFFSET;

	///////////////////////////////////////////////////////////////////////////
	// DDL sql
	///////////////////////////////////////////////////////////////////////////
	/** DDL SQL to create the table. */
	private static final String _DDL_CREATE_TABLE = 
		"CREATE TABLE "
			+ TABLE_NAME
			+ " ("
			+ "_id"									+ " INTEGER PRIMARY KEY AUTOINCREMENT,"

			+ COLUMN_REPORT_TYPE_ID					+ " INTEGER NOT NULL,"

			+ COLUMN_COLUMN_NAME					+ " TEXT NOT NULL,"
			+ COLUMN_COLUMN_AS_NAME					+ " TEXT NOT NULL,"
				
		    + COLUMN_DATA_TYPE						+ " TEXT NOT NULL DEFAULT 'TEXT',"
		    + COLUMN_SELECT_WHERE_GROUP 			+ " INTEGER NOT NULL DEFAULT 111," // first digit = select column is possible 0==no, 1==yes; second digit = where clause is possible 0==no, 1==yes; third digit = group by clause is possible 0==no, 1==yes

			+ "CONSTRAINT fk_report_column_report_type FOREIGN KEY ("+COLUMN_REPORT_TYPE_ID+") REFERENCES report_type (_id) ON DELETE CASCADE,"
			+ "UNIQUE("+COLUMN_COLUMN_NAME+")"
			+ ")";

	/** DDL SQL to drop the table. */
	private static final String _DDL_DROP_TABLE = 
		"DROP TABLE IF EXISTS " + TABLE_NAME;

	/**
	 * Seeds rows right after creating the table. The inserts list no column names, so values go in
	 * by position in DDL order (_id, rt_id, name, as-name, data type, flag), and reordering the
	 * DDL columns would shift every seeded value.
	 */
	public static void createTable(SQLiteDatabase database) {
		database.execSQL(_DDL_CREATE_TABLE);
		
		///////////////////////////////////
		// check INSERT_INIT_DATA!!
		///////////////////////////////////
		database.execSQL(_INSERT_INIT_DATA_PJ_NAME);
		// Ids are given explicitly, 1 to 12, so each install gets the same ids; the migration in
		// ReportDbMigrationHelper refers to id 4 directly. Running these inserts twice fails on
		// the primary key and on the unique column name.
		database.execSQL(_INSERT_INIT_DATA_PJ_COMMENT);

		// The start-time parts are seeded as one DATE column and six INT columns, all with flag
		// 111, so each may be selected, filtered and grouped.
		database.execSQL(_INSERT_INIT_DATA_START_DATE);
		database.execSQL(_INSERT_INIT_DATA_START_YEAR);
		database.execSQL(_INSERT_INIT_DATA_START_WEEK_YEAR);
		database.execSQL(_INSERT_INIT_DATA_START_MONTH);
		database.execSQL(_INSERT_INIT_DATA_START_WEEK);
		database.execSQL(_INSERT_INIT_DATA_START_DAY);
		database.execSQL(_INSERT_INIT_DATA_START_YEAR_DAY);

		// The two duration sums use type TIMEDIF and flag 110, so they can be selected and
		// filtered but not grouped by.
		database.execSQL(_INSERT_INIT_DATA_SUM_DURATION);
		database.execSQL(_INSERT_INIT_DATA__SUM_OVERTIMEDURATION);
		
		// The flag 011 sits inside the SQL text, so SQLite reads it as the integer 11; padded to
		// three digits it means not selectable, but usable in where and group by.
		database.execSQL(_INSERT_INIT_DATA_PROJECT_ID);
	}

	/**
	 * Ignores both version numbers: the table is dropped and rebuilt from the seed rows, so any
	 * row outside the seed is lost.
	 */
	public static void updateTable(SQLiteDatabase database, int oldVersion, int newVersion) {
		// Dropping first is required because createTable uses a plain CREATE TABLE, which fails on
		// an existing table.
		database.execSQL(_DDL_DROP_TABLE);
		createTable(database);
	}

	
	///////////////////////////////////////////////////////////////////////////
	// INIT Data 
	///////////////////////////////////////////////////////////////////////////
	/** PreparedInsert id=1 -> 'pj_name' */
	private static final String _INSERT_INIT_DATA_PJ_NAME = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+1+", 1, 'pj_name', 'rc_pj_name_as_name','TEXT',100);";

	/** PreparedInsert id=2 -> 'pj_comment' */
	private static final String _INSERT_INIT_DATA_PJ_COMMENT = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+2+", 1, 'pj_comment', 'rc_pj_comment_as_name','TEXT',100);";

	/** PreparedInsert id=3 -> 'vbr_start_date' */
	private static final String _INSERT_INIT_DATA_START_DATE = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+3+", 1, 'vbr_start_date', 'rc_vrb_start_date_as_name','DATE',111);";

	/** PreparedInsert id=4 -> 'vbr_start_year' */
	private static final String _INSERT_INIT_DATA_START_YEAR = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+4+", 1, 'vbr_start_year', 'rc_vrb_start_year_as_name','INT',111);";

	/** PreparedInsert id=5 -> 'vbr_start_week_year' */
	private static final String _INSERT_INIT_DATA_START_WEEK_YEAR = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+5+", 1, 'vbr_start_week_year', 'rc_vrb_start_week_year_as_name','INT',111);";

	/** PreparedInsert id=6 -> 'vbr_start_month' */
	private static final String _INSERT_INIT_DATA_START_MONTH = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+6+", 1, 'vbr_start_month', 'rc_vrb_start_month_as_name','INT',111);";

	/** PreparedInsert id=7 -> 'vbr_start_week' */
	private static final String _INSERT_INIT_DATA_START_WEEK = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+7+", 1, 'vbr_start_week', 'rc_vrb_start_week_as_name','INT',111);";

	/** PreparedInsert id=8 -> 'vbr_start_day' */
	private static final String _INSERT_INIT_DATA_START_DAY = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+8+", 1, 'vbr_start_day', 'rc_vrb_start_day_as_name','INT',111);";

	/** PreparedInsert id=9 -> 'vbr_start_year_day' */
	private static final String _INSERT_INIT_DATA_START_YEAR_DAY = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+9+", 1, 'vbr_start_year_day', 'rc_vrb_start_year_day_as_name','INT',111);";

	/** PreparedInsert id=10 -> 'vbdrp_overall_duration' */
	private static final String _INSERT_INIT_DATA_SUM_DURATION = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+10+", 1, 'vbdrp_overall_duration', 'rc_vrb_duration_as_name','TIMEDIF',110);";

	/** PreparedInsert id=11 -> 'vbdrp_overall_overtime_duration' */
	private static final String _INSERT_INIT_DATA__SUM_OVERTIMEDURATION = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+11+", 1, 'vbdrp_overall_overtime_duration', 'rc_vbrp_overtime_duration_as_name','TIMEDIF',110);";
	
	/** PreparedInsert id=12 -> 'pj_id' */
	private static final String _INSERT_INIT_DATA_PROJECT_ID = 
		"INSERT INTO "+TABLE_NAME+" VALUES ("+12+", 1, 'pj_id', 'rc_pj_id_as_name','LONG',011);";
	
	///////////////////////////////////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////////////////////////////////
	public ReportColumnTable(Context context) {
		super(context);
	}

	///////////////////////////////////////////////////////////////////////////
	// CP Methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	public Uri cpInsert(SQLiteDatabase db, int uriId, Uri uri, ContentValues values) {
		// Each content-provider entry point throws with a localized message from resources, so a
		// uri routed to this table fails instead of reading or changing the seeded data.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public int cpDelete(SQLiteDatabase db, String id, int uriId, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Cursor cpQuery(SQLiteDatabase db, int uriId, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
	
	@Override
	public int cpUpdate(SQLiteDatabase db, int uriId, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}


	@Override
	public void cpCheckColumnsAllowed(int uriId, Set<String> projection, boolean checkOnlySelectColumns) {
		// Also throws, so COLUMNS_ALLOWED is not checked through this method.
		throw new UnsupportedOperationException(CONTEXT.getString(R.string.ex_unsupported_operation));
	}
}
