/*
 * Holds one sort term of a report: it reads a report_sort row by id, looks up the sorted column's
 * name in report_column, and builds an ORDER BY fragment such as name ASC. Both constructors load
 * through initReportSort, which closes its cursors before generateSortSQL runs. compareTo orders
 * terms by their order value.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.briberix.android.worktime.base.TextHelper;

public class ReportSort implements Comparable<ReportSort>
{
	private long _SortId = -1000, _SortReportColumnId = -1000;
	private String _SortColumnName = null;
	private int _SortOrder = 0;
	private boolean _Asc = true;
	private String _SortSQL = null;

	private final Context _CONTEXT;

	public ReportSort(Context context, long sortId)
	{
		_CONTEXT = context;
		_SortId = sortId;
		initReportSort();
	}

	/**
	 * Builds an unsaved term whose id stays -1000, so unless a row has that id only the column
	 * lookup runs and the given order and direction are kept.
	 */
	public ReportSort(Context context, long reportId, long reportColumnId, int order, boolean asc)
	{
		_CONTEXT = context;
		_SortReportColumnId = reportColumnId;
		_SortOrder = order;
		_Asc = asc;
		initReportSort();
	}

	public long getId()
	{
		return _SortId;
	}

	public String getColumnName()
	{
		return _SortColumnName;
	}

	public int getSortOrder()
	{
		return _SortOrder;
	}

	public String getSql()
	{
		return _SortSQL;
	}

	private void initReportSort()
	{
		ReportingDBHelper dbhelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		// Read report sort data.
		Cursor sortData = db.query("report_sort", null, "_id =?", new String[] { String.valueOf(_SortId) }, null, null, null);
		if (sortData.moveToFirst())
		{
			_SortReportColumnId = sortData.getLong(sortData.getColumnIndex("rc_id"));
			_SortOrder = sortData.getInt(sortData.getColumnIndex("rso_order"));
			// Only a stored 1 means ascending; any other value gives DESC.
			_Asc = sortData.getInt(sortData.getColumnIndex("rso_asc")) == 1;
		}
		// Read report column data.
		Cursor columnData = db.query("report_column", new String[] { "rc_column_name" }, "_id =?", new String[] { String.valueOf(_SortReportColumnId) }, null, null, null);
		if (columnData.moveToFirst())
		{
			_SortColumnName = columnData.getString(columnData.getColumnIndex("rc_column_name"));
		}

		columnData.close();
		sortData.close();
		db.close();
		dbhelper.close();
		generateSortSQL();
	}

	private void generateSortSQL()
	{
		StringBuilder sqlTmp = new StringBuilder();
		// With no column name, _SortSQL stays null and getSql returns null.
		if (!TextHelper.isNullWhiteSpaceOrEmpty(_SortColumnName))
		{
			sqlTmp.append(_SortColumnName);
			if (_Asc)
				sqlTmp.append(" ASC");
			else
				sqlTmp.append(" DESC");
			_SortSQL = sqlTmp.toString();
		}
	}

	@Override
	public int compareTo(ReportSort another)
	{
		return _SortOrder > another._SortOrder ? 1 : _SortOrder == another._SortOrder ? 0 : -1;
	}
}
