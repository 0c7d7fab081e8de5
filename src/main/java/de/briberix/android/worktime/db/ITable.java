package de.briberix.android.worktime.db;

public interface ITable
{
	/** the default ID column name */
	public static final String COLUMN_ID = "_id";
	
	/** the table name (what is the name of the table in the Database) */
	public static final String TABLE_NAME = "";
	/** the table prefix (short identifier) */
	public static final String TABLE_PREF = "";
	/** all columns of this table in an String Array */
	public static final String[] COLUMN_ALL = new String[]{};
	/** this column names only for select statements */
	public static final String[] COLUMN_ALL_SELECT = COLUMN_ALL;
	/** the view name for the select view */
	public static final String SELECT_VIEW_NAME = "";
}
