/*
 * Represents one GROUP BY part of a report. It loads the group row's column id and order, then
 * looks up the matching report_column row to get the column name that ReportDefinition joins into
 * its GROUP BY clause. Instances sort by that stored order.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class ReportGroup implements Comparable<ReportGroup> {
	private long _GroupId = -1000;
	private long _GroupReportColumnId = -1000;
	private String _GroupColumnName = null;
	private int _GroupSortOrder = 0;
	private final Context _CONTEXT;
	
	public ReportGroup(Context context, long groupId) {
		_CONTEXT = context;
		_GroupId = groupId;
		
		initReportGroup();		
	}
	
	public ReportGroup(Context context, long reportId, long reportColumnId, int order) {
		_CONTEXT = context;
		_GroupReportColumnId = reportColumnId;
		_GroupSortOrder = order;
		
		initReportGroup();
	}
	
	public long getId() {
		return _GroupId;
	}
	
	public String getColumnName() {
		return _GroupColumnName;
	}
	
	public int getOrder() {
		return _GroupSortOrder;
	}
	
	/**
	 * If no group row matches _GroupId, the column id and order already held are kept and only the
	 * column name is looked up; if the column row is missing too, the name stays null.
	 */
	private void initReportGroup() {
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor groupData = db.query(ReportGroupTable.TABLE_NAME,
				null, 
				BaseColumns._ID + " =?",
				new String[] { String.valueOf(_GroupId) },
				null, null, null);
		
		if (groupData.moveToFirst()) {			
			_GroupReportColumnId = groupData.getLong(groupData.getColumnIndex(ReportGroupTable.COLUMN_REPORT_COLUMN_ID));
			_GroupSortOrder = groupData.getInt(groupData.getColumnIndex(ReportGroupTable.COLUMN_ORDER));
		}
		
		Cursor columnData = db.query("report_column",
				new String[]{ "rc_column_name" },
				BaseColumns._ID + " =?",
				new String[] { String.valueOf(_GroupReportColumnId) },
				null, null, null);
		
		if (columnData.moveToFirst()) {
			_GroupColumnName = columnData.getString(columnData.getColumnIndex("rc_column_name"));
		}
		
		columnData.close();
		groupData.close();
		db.close();
		dbHelper.close();
	}

	/**
	 * Sorts ascending by order: with orders 1 and 3 the first returns -1, so Collections.sort
	 * places it first.
	 */
	@Override
	public int compareTo(ReportGroup another) {
		return (_GroupSortOrder > another._GroupSortOrder)
				? 1
				: (_GroupSortOrder == another._GroupSortOrder)
						? 0
						: -1;
	}
}
