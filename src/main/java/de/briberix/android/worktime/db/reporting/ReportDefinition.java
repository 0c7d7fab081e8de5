/*
 * Loads one report's definition from the reporting database by its id. It holds the name, comment,
 * flags, limit, report type and four lists of select, where, group and sort parts, and builds a
 * SQLite query from them. The constructor reads the report row and its child rows right away
 * through the init helpers, and each helper opens and closes its own database connection.
 * generateReportSQL fills the type's SQL template with the joined list parts, picks the week or
 * day view, saves the text into the report row's rt_sql column and returns it. getSql returns the
 * stored text and rebuilds only when that text is blank.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import de.briberix.android.worktime.base.TextHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReportDefinition {
	/**
	 * _ReportName holds the raw stored value and _TranslatedReportName holds the translated form
	 * that getReportName caches; the comment fields follow the same pairing.
	 */
	private String _ReportName = null;
	private String _TranslatedReportName = null;
	private String _ReportComment = null;
	private String _TranslatedReportComment = null;
	private boolean _IsUserDefinied = true;
	private boolean _IsActive = true;
	private int _Limit = 0;
	/**
	 * Query text read from rt_sql, or built when that column is null or blank; getSql returns it
	 * unchanged while it is non-blank, so later edits to the lists do not alter it.
	 */
	private String _SQL = null;

	private ReportType _ReportType = null;
	/**
	 * The init helpers replace these lists when the report row exists; every getter and add/remove
	 * method returns the same live list object, so a caller's edits change this definition
	 * directly.
	 */
	private List<ReportSelect> _ReportSelectColumns = new ArrayList<ReportSelect>();
	private List<ReportWhere> _ReportWehereColumns = new ArrayList<ReportWhere>();
	private List<ReportGroup> _ReportGroupColumns = new ArrayList<ReportGroup>();
	private List<ReportSort> _ReportSortColumns = new ArrayList<ReportSort>();

	private final Context _CONTEXT;
	private final long _ID;

	public ReportDefinition(Context context, long reportId) {
		_CONTEXT = context;
		_ID = reportId;

		initReportData();
	}

	public long getId() {
		return _ID;
	}

	public ReportType getReportType() {
		return _ReportType;
	}

	/**
	 * Loads a new type only when the id differs, so a call with the current id keeps the existing
	 * instance and skips a database read.
	 */
	public void setReportType(long reportTypeId) {
		if (_ReportType == null || reportTypeId != _ReportType.getId()) {
			_ReportType = new ReportType(_CONTEXT, reportTypeId);
		}
	}

	public List<ReportSelect> getReportSelectColumns() {
		return _ReportSelectColumns;
	}

	/**
	 * The new part goes to the end of the list whatever columnOrder is; only initReportData sorts
	 * the lists.
	 */
	public List<ReportSelect> addReportSelectColumn(long reportColumnId,
			long columnFunctionId, String asName, int columnOrder) {
		_ReportSelectColumns.add(new ReportSelect(_CONTEXT, _ID, reportColumnId, columnFunctionId, asName, columnOrder));
		return _ReportSelectColumns;
	}

	public List<ReportSelect> addReportSelectColumn(
			ReportSelect reportColumn) {
		_ReportSelectColumns.add(reportColumn);
		return _ReportSelectColumns;
	}

	public List<ReportSelect> removeReportSelectColumn(
			ReportSelect reportColumn) {
		_ReportSelectColumns.remove(reportColumn);
		return _ReportSelectColumns;
	}

	/**
	 * Throws IndexOutOfBoundsException when position is outside 0 to size-1, because every list
	 * here is an ArrayList.
	 */
	public List<ReportSelect> removeReportSelectColumn(int position) {
		_ReportSelectColumns.remove(position);
		return _ReportSelectColumns;
	}

	public List<ReportWhere> getReportWhereColumns() {
		return _ReportWehereColumns;
	}

	public List<ReportWhere> addReportWhereColumn(long reportColumnId,
			long whereConditionId, long dynamicValueId_1, long dynamicValueId_2,
			String value_1, String value_2) {
		_ReportWehereColumns.add(new ReportWhere(_CONTEXT, _ID, reportColumnId,
				whereConditionId, dynamicValueId_1, dynamicValueId_2, value_1, value_2));
		return _ReportWehereColumns;
	}

	public List<ReportWhere> addReportWhereColumn(
			ReportWhere reportWhere) {
		_ReportWehereColumns.add(reportWhere);
		return _ReportWehereColumns;
	}

	public List<ReportWhere> removeReportWhereColumn(
			ReportWhere reportWhere) {
		_ReportWehereColumns.remove(reportWhere);
		return _ReportWehereColumns;
	}

	public List<ReportWhere> removeReportWhereColumn(int position) {
		_ReportWehereColumns.remove(position);
		return _ReportWehereColumns;
	}

	public List<ReportGroup> getReportGroupColumns() {
		return _ReportGroupColumns;
	}

	public List<ReportGroup> addReportGroupColumn(long reportColumnId,
			int order) {
		_ReportGroupColumns.add(new ReportGroup(_CONTEXT, _ID,
				reportColumnId, order));
		return _ReportGroupColumns;
	}

	public List<ReportGroup> addReportGroupColumn(
			ReportGroup reportGroup) {
		_ReportGroupColumns.add(reportGroup);
		return _ReportGroupColumns;
	}

	public List<ReportGroup> removeReportGroupColumn(
			ReportGroup reportGroup) {
		_ReportGroupColumns.remove(reportGroup);
		return _ReportGroupColumns;
	}

	public List<ReportGroup> removeReportGroupColumn(int position) {
		_ReportGroupColumns.remove(position);
		return _ReportGroupColumns;
	}

	public List<ReportSort> getReportSortolumns() {
		return _ReportSortColumns;
	}

	public List<ReportSort> addReportSortColumn(long reportColumnId,
			int order, boolean ascending) {
		_ReportSortColumns.add(new ReportSort(_CONTEXT, _ID,
				reportColumnId, order, ascending));
		return _ReportSortColumns;
	}

	public List<ReportSort> addReportSortColumn(
			ReportSort reportSort) {
		_ReportSortColumns.add(reportSort);
		return _ReportSortColumns;
	}

	public List<ReportSort> removeReportSortColumn(
			ReportSort reportSort) {
		_ReportSortColumns.remove(reportSort);
		return _ReportSortColumns;
	}

	public List<ReportSort> removeReportSortColumn(int position) {
		_ReportSortColumns.remove(position);
		return _ReportSortColumns;
	}

	/**
	 * Translates the raw name only while the cached value is null, blank or empty, so once a
	 * non-blank result is cached no further lookups happen.
	 */
	public String getReportName() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportName)) {
			_TranslatedReportName = TextHelper.getTranslatedValue(_CONTEXT,
					_ReportName);
		}

		return _TranslatedReportName;
	}

	/**
	 * Sets both the raw and the translated field, so the new name is shown exactly as given
	 * instead of being translated again.
	 */
	public void setReportName(String reportName) {
		if (!TextHelper.nullEquals(reportName, _TranslatedReportName)) {
			_TranslatedReportName = reportName;
			_ReportName = reportName;
		}
	}

	public String getReportComment() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportComment)) {
			_TranslatedReportComment = TextHelper.getTranslatedValue(_CONTEXT,
					_ReportComment);
		}

		return _TranslatedReportComment;
	}

	public void setReportComment(String reportComment) {
		if (!TextHelper.nullEquals(reportComment, _TranslatedReportComment)) {
			_TranslatedReportComment = reportComment;
			_ReportComment = reportComment;
		}
	}

	public boolean getIsUserDefinied() {
		return _IsUserDefinied;
	}

	public boolean getIsActive() {
		return _IsActive;
	}

	public void setIsActive(boolean isActive) {
		if (isActive != _IsActive) {
			_IsActive = isActive;
		}
	}

	public int getLimit() {
		return _Limit;
	}

	public void setLimit(int limit) {
		if (limit != _Limit) {
			_Limit = limit;
		}
	}

	/**
	 * When the stored text is blank this returns what generateReportSQL builds, and that call also
	 * writes rt_sql; the rebuilt text is returned but not assigned to _SQL.
	 */
	public String getSql() {
		return (TextHelper.isNullWhiteSpaceOrEmpty(_SQL))
				? generateReportSQL()
				: _SQL;
	}

	public String generateReportSQL() {
		// Each clause is collected in its own builder, so separators go only between items and an
		// empty clause can be left out entirely.
		StringBuilder sql = new StringBuilder();
		StringBuilder select = new StringBuilder();
		StringBuilder where = new StringBuilder();
		StringBuilder group = new StringBuilder();
		StringBuilder sort = new StringBuilder();
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		// Writable, because the built text is saved into the report row before returning.
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		for (ReportSelect selectColumn : _ReportSelectColumns) {
			if (select.length() != 0) {
				select.append(',');
			} else if (_ReportSelectColumns.size() > 1) {
				// Aggregated reports still need an _id column for cursor adapters
				select.append("MAX(_id) AS _id,");
			}

			// With select parts A and B the loop yields "MAX(_id) AS _id,A,B"; with only A it
			// yields just "A".
			select.append(selectColumn.getColumnSQL());
		}

		for (ReportGroup groupColumn : _ReportGroupColumns) {
			if (group.length() != 0) {
				group.append(',');
			}

			group.append(groupColumn.getColumnName());
		}

		// Where parts are joined with AND in list order; for example, parts P and Q give "P AND
		// Q".
		for (ReportWhere whereColumn : _ReportWehereColumns) {
			if (where.length() != 0) {
				where.append(" AND ");
			}

			where.append(whereColumn.getSql());
		}

		for (ReportSort sortColumn : _ReportSortColumns) {
			if (sort.length() != 0) {
				sort.append(',');
			}

			sort.append(sortColumn.getSql());
		}

		// Every "?" in the report type's template is replaced by the whole select list, so the
		// template cannot use "?" for any other purpose.
		sql.append(_ReportType.getSQL().replace("?", select));
		
		// Grouping by week uses the week based view, unless a where names vbr_start_ columns it lacks
		if (TextUtils.indexOf(group, "vbr_start_week") >= 0 && TextUtils.indexOf(where, "vbr_start_") < 0) {
			sql.append(" FROM ").append("view_base_week_report");
		} else {
			sql.append(" FROM ").append("view_base_day_report");
		}

		// Each clause is appended only when it is non-empty, and always in the WHERE, GROUP BY,
		// ORDER BY sequence that SQLite requires.
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}

		if (group.length() > 0) {
			sql.append(" GROUP BY ").append(group);
		}

		if (sort.length() > 0) {
			sql.append(" ORDER BY ").append(sort);
		}

		// Saves the built text in the report row's rt_sql column so that later loads read it
		// instead of rebuilding.
		ContentValues values = new ContentValues();
		values.put("rt_sql", sql.toString());
		db.update("report", values,
				"_id =?",
				new String[] { String.valueOf(_ID) });

		db.close();
		dbHelper.close();

		return sql.toString();
	}

	/**
	 * If no report row matches _ID, every field keeps its initial value and the lists stay empty.
	 */
	private void initReportData() {
		String noComment = null;
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query("report", null,
				"_id =?",
				new String[] { String.valueOf(_ID) }, null, null, null);

		if (data.moveToFirst()) {
			_ReportType = new ReportType(_CONTEXT,
					data.getLong(data.getColumnIndex("rt_id")));
			_ReportName = data.getString(data.getColumnIndex("rp_name"));
			_ReportComment = (!data.isNull(data.getColumnIndex("rp_comment")))
					? data.getString(data.getColumnIndex("rp_comment"))
					: noComment;
			// The flags are stored as integers, and any non-zero value counts as true.
			_IsUserDefinied = !(data.getInt(data.getColumnIndex("rp_is_user_definied"))
					== 0);
			_IsActive = !(data.getInt(data.getColumnIndex("rp_is_active")) == 0);
			_Limit = data.getInt(data.getColumnIndex("rp_limit"));
			_ReportSelectColumns = initReportSelectList();
			// The select, group and sort lists are ordered by their compareTo; the where list
			// keeps the order of its query, since its parts are only joined with AND.
			Collections.sort(_ReportSelectColumns);
			_ReportGroupColumns = initReportGroupList();
			Collections.sort(_ReportGroupColumns);
			_ReportWehereColumns = initReportWhereList();
			_ReportSortColumns = initReportSortList();
			Collections.sort(_ReportSortColumns);

			// A null rt_sql triggers a build that writes the column; the blank check below then
			// builds again and keeps that text in _SQL, and the same check also handles a stored
			// empty string.
			if (data.isNull(data.getColumnIndex("rt_sql"))) {
				generateReportSQL();
			} else {
				_SQL = data.getString(data.getColumnIndex("rt_sql"));
			}

			if (TextHelper.isNullWhiteSpaceOrEmpty(_SQL)) {
				_SQL = generateReportSQL();
			}
		}

		data.close();
		db.close();
		dbHelper.close();
	}

	/**
	 * Fetches only the child ids, ordered by rs_order, and passes each one to a ReportSelect
	 * constructor; the group, where and sort helpers below follow the same pattern.
	 */
	private List<ReportSelect> initReportSelectList() {
		List<ReportSelect> select = new ArrayList<ReportSelect>();
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query("report_select",
				new String[] { "_id" },
				"rp_id =?",
				new String[] { String.valueOf(_ID) }, null, null,
				"rs_order ASC");

		int idColumn = data.getColumnIndex("_id");

		while (data.moveToNext()) {
			select.add(new ReportSelect(_CONTEXT, data.getLong(idColumn)));
		}

		data.close();
		db.close();
		dbHelper.close();

		return select;
	}

	private List<ReportGroup> initReportGroupList() {
		List<ReportGroup> group = new ArrayList<ReportGroup>();
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query(ReportGroupTable.TABLE_NAME,
				new String[] { "_id" },
				ReportGroupTable.COLUMN_REPORT_ID + " =?",
				new String[] { String.valueOf(_ID) }, null, null,
				ReportGroupTable.COLUMN_ORDER + " ASC");

		int idColumn = data.getColumnIndex("_id");

		while (data.moveToNext()) {
			group.add(new ReportGroup(_CONTEXT, data.getLong(idColumn)));
		}

		data.close();
		db.close();
		dbHelper.close();

		return group;
	}

	/**
	 * There is no ORDER BY here, so the where parts come back in whatever order the database
	 * returns them.
	 */
	private List<ReportWhere> initReportWhereList() {
		List<ReportWhere> where = new ArrayList<ReportWhere>();
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query("report_where",
				new String[] { "_id" },
				"rp_id =?",
				new String[] { String.valueOf(_ID) }, null, null, null);

		int idColumn = data.getColumnIndex("_id");

		while (data.moveToNext()) {
			where.add(new ReportWhere(_CONTEXT, data.getLong(idColumn)));
		}

		data.close();
		db.close();
		dbHelper.close();

		return where;
	}

	/**
	 * This query is unordered as well; initReportData sorts the result afterwards.
	 */
	private List<ReportSort> initReportSortList() {
		List<ReportSort> sort = new ArrayList<ReportSort>();
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query("report_sort",
				new String[] { "_id" },
				"rp_id =?",
				new String[] { String.valueOf(_ID) }, null, null, null);

		int idColumn = data.getColumnIndex("_id");

		while (data.moveToNext()) {
			sort.add(new ReportSort(_CONTEXT, data.getLong(idColumn)));
		}

		data.close();
		db.close();
		dbHelper.close();

		return sort;
	}
}
