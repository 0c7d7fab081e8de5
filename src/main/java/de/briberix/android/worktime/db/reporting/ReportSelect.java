/*
 * Holds one output column of a report, read from the report_select table together with its
 * report_column row and an optional column_function row. Both constructors end in
 * initReportSelect, which reads those rows in turn and then calls generateColumnSQL to build the
 * expression returned by getColumnSQL. saveSelect writes the report link, column, function, alias
 * and order back, inserting when no row has the current id and updating otherwise. compareTo
 * orders instances by sort order.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.briberix.android.worktime.base.TextHelper;

public class ReportSelect implements Comparable<ReportSelect>
{
	/**
	 * Stored by name in rs_display_format and read back with valueOf, so the stored text must
	 * match a constant exactly; the table default is NONE.
	 */
	public enum DisplayFormat
	{
		NONE,
		LONG,
		FULL,
		MEDIUM,
		SHORT;
	}

	/**
	 * Read by name from rc_column_data_type with valueOf; text that matches no constant makes
	 * loading throw IllegalArgumentException.
	 */
	public enum ColumnDataType
	{
		LONG,
		INT,
		TEXT,
		DATE,
		DATETIME,
		TIME,
		TIMEDIF,
		BOOLEAN;
	}

	/**
	 * -1000 marks an id not yet known; saveSelect writes NULL for any function id at or below
	 * zero, and a new select keeps -1000 as its id until saveSelect inserts it.
	 */
	private long _ReportId = -1, _SelectID = -1000, _SelectReportColumnId = -1000, _ColumnFunctionId = -1000;
	private String _OverrideAsName = null, _AsName = null;
	private int _SelectSortOrder = 0;
	private String _SelectColumnName = null, _ColumnFunctionSQL = null;
	private DisplayFormat _ColumnDisplayFormat = DisplayFormat.NONE;
	private ColumnDataType _ColumnDataType = ColumnDataType.TEXT;
	private String _ColumnSQL = null;
	private final Context _CONTEXT;

	public ReportSelect(Context context, long reportSelectId)
	{
		_CONTEXT = context;
		_SelectID = reportSelectId;
		initReportSelect();
	}

	/**
	 * Builds a new select from its parts; its id stays -1000, so unless a row has that id only the
	 * column and function rows are read.
	 */
	public ReportSelect(Context context, long reportId, long reportColumnId, long columnFunctionId, String asName, int sortOrder)
	{
		_CONTEXT = context;
		_ReportId = reportId;
		_SelectReportColumnId = reportColumnId;
		_ColumnFunctionId = columnFunctionId;
		_OverrideAsName = asName;
		_SelectSortOrder = sortOrder;
		initReportSelect();
	}

	public long getId()
	{
		return _SelectID;
	}

	public String getColumnSQL()
	{
		return _ColumnSQL;
	}

	public int getOrder()
	{
		return _SelectSortOrder;
	}

	public String getColumnName()
	{
		return _SelectColumnName;
	}

	public String getColumnAsName()
	{
		return TextHelper.isNullWhiteSpaceOrEmpty(_OverrideAsName) ? _AsName : _OverrideAsName;
	}

	public DisplayFormat getColumnDisplayFormat()
	{
		return _ColumnDisplayFormat;
	}

	public ColumnDataType getColumnDataType()
	{
		return _ColumnDataType;
	}

	/**
	 * The cursor only tells whether a row with the current id exists: none means insert, and the
	 * returned row id replaces _SelectID so later saves update that row; db.insert returns -1 on
	 * failure, which then becomes the id.
	 */
	public void saveSelect(long reportID)
	{
		_ReportId = reportID;
		ReportingDBHelper dbhelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		Cursor selectData = db.query(ReportSelectTable.TABLE_NAME, null, "_id =?", new String[] { String.valueOf(_SelectID) }, null, null, null);
		ContentValues insertValues = new ContentValues();
		insertValues.put(ReportSelectTable.COLUMN_REPORT_ID, _ReportId);

		if (_ColumnFunctionId > 0)
			insertValues.put(ReportSelectTable.COLUMN_COLUMN_FUNCTION_ID, _ColumnFunctionId);
		else
			insertValues.putNull(ReportSelectTable.COLUMN_COLUMN_FUNCTION_ID);

		insertValues.put(ReportSelectTable.COLUMN_REPORT_COLUMN_ID, _SelectReportColumnId);

		if (!TextHelper.isNullWhiteSpaceOrEmpty(_OverrideAsName))
			insertValues.put(ReportSelectTable.COLUMN_AS_NAME, _OverrideAsName);
		else
			insertValues.putNull(ReportSelectTable.COLUMN_AS_NAME);

		insertValues.put(ReportSelectTable.COLUMN_ORDER, _SelectSortOrder);

		if (selectData.getCount() == 0)
			_SelectID = db.insert(ReportSelectTable.TABLE_NAME, null, insertValues);
		else
			db.update(ReportSelectTable.TABLE_NAME, insertValues, "_id =?", new String[] { String.valueOf(_SelectID) });

		selectData.close();
		db.close();
	}

	public int deleteSelect()
	{
		ReportingDBHelper dbhelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		int rowsDeleted = db.delete(ReportSelectTable.TABLE_NAME, "_id =?", new String[] { String.valueOf(_SelectID) });
		db.close();
		dbhelper.close();
		return rowsDeleted;
	}

	private void initReportSelect()
	{
		ReportingDBHelper dbhelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbhelper.getReadableDatabase();

		// Read report select data.
		Cursor selectData = db.query(ReportSelectTable.TABLE_NAME, null, "_id =?", new String[] { String.valueOf(_SelectID) }, null, null, null);
		// Values from the select row override the constructor's ids; a NULL function id becomes
		// -1000 and a NULL alias stays null.
		if (selectData.moveToFirst())
		{
			_SelectReportColumnId = selectData.getLong(selectData.getColumnIndex(ReportSelectTable.COLUMN_REPORT_COLUMN_ID));
			_ColumnFunctionId = selectData.isNull(selectData.getColumnIndex(ReportSelectTable.COLUMN_COLUMN_FUNCTION_ID)) ? -1000 : selectData.getLong(selectData.getColumnIndex(ReportSelectTable.COLUMN_COLUMN_FUNCTION_ID));
			_OverrideAsName = selectData.isNull(selectData.getColumnIndex(ReportSelectTable.COLUMN_AS_NAME)) ? null : selectData.getString(selectData.getColumnIndex(ReportSelectTable.COLUMN_AS_NAME));
			_SelectSortOrder = selectData.getInt(selectData.getColumnIndex(ReportSelectTable.COLUMN_ORDER));
			String displayFormat = selectData.getString(selectData.getColumnIndex(ReportSelectTable.COLUMN_DISPLAY_FORMAT));
			_ColumnDisplayFormat = DisplayFormat.valueOf(displayFormat);
			_ReportId = selectData.getLong(selectData.getColumnIndex(ReportSelectTable.COLUMN_REPORT_ID));
		}

		// Read report column data.
		Cursor columnData = db.query("report_column", null, "_id =?", new String[] { String.valueOf(_SelectReportColumnId) }, null, null, null);
		if (columnData.moveToFirst())
		{
			_SelectColumnName = columnData.getString(columnData.getColumnIndex("rc_column_name"));
			_AsName = columnData.getString(columnData.getColumnIndex("rc_column_as_name"));
			_AsName = TextHelper.getTranslatedValue(_CONTEXT, _AsName);
			String dataType = columnData.getString(columnData.getColumnIndex("rc_column_data_type"));
			_ColumnDataType = ColumnDataType.valueOf(dataType);
		}

		// Read report column function data.
		Cursor functionData = db.query("column_function", new String[] { "cf_sql" }, "_id =?", new String[] { String.valueOf(_ColumnFunctionId) }, null, null, null);
		// With no matching function row, _ColumnFunctionSQL stays null and the plain column name
		// is selected.
		if (functionData.moveToFirst())
		{
			_ColumnFunctionSQL = functionData.getString(functionData.getColumnIndex("cf_sql"));
		}

		functionData.close();
		columnData.close();
		selectData.close();
		db.close();
		dbhelper.close();

		generateColumnSQL();
	}

	/**
	 * Every ? in the function SQL is replaced by the column name: function SQL SUM(?) on column
	 * duration with alias Total gives SUM(duration) AS 'Total'.
	 */
	private void generateColumnSQL()
	{
		StringBuilder sqlTmp = new StringBuilder();
		if (!TextHelper.isNullWhiteSpaceOrEmpty(_ColumnFunctionSQL))
			sqlTmp.append(_ColumnFunctionSQL.replace("?", _SelectColumnName));
		else
			sqlTmp.append(_SelectColumnName);

		sqlTmp.append(" AS ");
		// A column named _id keeps its own unquoted name as alias so the result still has an _id
		// column; every other alias is wrapped in single quotes.
		if ("_id".equalsIgnoreCase(_SelectColumnName))
			sqlTmp.append(_SelectColumnName);
		else
			if (!TextHelper.isNullWhiteSpaceOrEmpty(_OverrideAsName))
				sqlTmp.append("'").append(_OverrideAsName).append("'");
			else
				sqlTmp.append("'").append(_AsName).append("'");
		_ColumnSQL = sqlTmp.toString();
	}

	@Override
	public int compareTo(ReportSelect another)
	{
		// Ascending by sort order: orders 1 and 3 give -1, equal orders give 0.
		return _SelectSortOrder > another._SelectSortOrder ? 1 : _SelectSortOrder == another._SelectSortOrder ? 0 : -1;
	}
}
