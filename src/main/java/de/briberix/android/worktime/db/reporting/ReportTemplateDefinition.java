/*
 * Loads a report row, its project and dynamic-value filters and its template's report type on
 * construction, lets callers change the editable values, and writes them back with save. Saving a
 * new or user-defined report deletes the old report and its select, group, sort and where rows. It
 * then inserts a fresh report row and copies the template's select, group and sort rows under the
 * new id. A stored report that is not user-defined only gets its active flag updated. Each
 * database use opens and closes its own connection from the helper created in the constructor, and
 * close releases that helper.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;

public class ReportTemplateDefinition {

	/**
	 * -1000L marks an unset id; save returns the same value on failure, and the id checks below
	 * only test for values above zero.
	 */
	private long _TemplateId = -1000L;
	private long _ReportId = -1000L;
	private long _ProjectId = -1000L;
	private long _DynamicValieId = -1000L;
	private long _ReportTypeId = -1000L;
	private String _ReportName = null;
	/**
	 * Cache for the displayed name; while it is blank, getReportName still has to translate
	 * _ReportName.
	 */
	private String _TranslatedReportName = null;
	private String _ReportComment = null;
	private String _TranslatedReportComment = null;
	private boolean _IsActive = true;
	/**
	 * Defaults to true, so a definition with no stored report row takes the delete-and-insert path
	 * of saveReport.
	 */
	private boolean _IsUserDefinied = true;
	private final String _SQL = null;
	private final Context _CONTEXT;
	private final ReportingDBHelper _DbHelper;

	/**
	 * Builds from the source's report id, so the constructor first loads that report's stored
	 * values; the source's in-memory editable fields then overwrite them. The user-defined flag
	 * and report type stay as loaded from the database. A templateId above zero is kept over the
	 * report's stored template.
	 */
	public static ReportTemplateDefinition copy(long templateId, ReportTemplateDefinition definitionToCopy) {
		ReportTemplateDefinition returnValue = new ReportTemplateDefinition(definitionToCopy._CONTEXT, templateId, definitionToCopy._ReportId);
		returnValue._DynamicValieId = definitionToCopy._DynamicValieId;
		returnValue._IsActive = definitionToCopy._IsActive;
		returnValue._ProjectId = definitionToCopy._ProjectId;
		returnValue._ReportComment = definitionToCopy._ReportComment;
		returnValue._ReportName = definitionToCopy._ReportName;
		returnValue._TranslatedReportComment = definitionToCopy._TranslatedReportComment;
		returnValue._TranslatedReportName = definitionToCopy._TranslatedReportName;
		return returnValue;
	}

	/**
	 * Loads stored values at once; with reportId 0 or less no report row is read and only the
	 * template's report type is looked up.
	 */
	public ReportTemplateDefinition(Context context, long templateId, long reportId) {
		_CONTEXT = context;
		_DbHelper = new ReportingDBHelper(_CONTEXT);
		_ReportId = reportId;
		_TemplateId = templateId;
		initTemplate();
	}

	/**
	 * Deletes the child rows before the report row itself. Returns true when nothing is stored
	 * (reportId 0 or less) or after a user-defined report is deleted. Returns false for a stored
	 * report that is not user-defined, or on any exception. With ownTransaction false the deletes
	 * run inside the caller's open transaction, so a later failure in the caller rolls them back
	 * too.
	 */
	private boolean clearOldData(SQLiteDatabase db, boolean ownTransaction) {
		boolean returnValue = false;
		try {
			if (_ReportId > 0) {
				if (_IsUserDefinied) {
					if (ownTransaction) {
						db.beginTransaction();
					}
					db.delete("report_group", "rp_id =?", new String[] { String.valueOf(_ReportId) });
					db.delete("report_select", "rp_id =?", new String[] { String.valueOf(_ReportId) });
					db.delete("report_sort", "rp_id =?", new String[] { String.valueOf(_ReportId) });
					db.delete("report_where", "rp_id =?", new String[] { String.valueOf(_ReportId) });
					db.delete("report", "_id =?", new String[] { String.valueOf(_ReportId) });
					if (ownTransaction) {
						db.setTransactionSuccessful();
					}
					returnValue = true;
				}
			} else {
				returnValue = true;
			}
		} catch (Exception e) {
			returnValue = false;
		} finally {
			// Ends only a transaction this method began; the caller's transaction must stay open
			// for its inserts.
			if (db.inTransaction() && ownTransaction) {
				db.endTransaction();
			}
		}
		return returnValue;
	}

	public void close() {
		_DbHelper.close();
	}

	public long getDynamicValueId() {
		return _DynamicValieId;
	}

	public boolean getIsActive() {
		return _IsActive;
	}

	public boolean getIsUserDefinied() {
		return _IsUserDefinied;
	}

	public long getProjectId() {
		return _ProjectId;
	}

	/**
	 * Translates lazily: while the cached text is blank, the stored comment is run through
	 * TextHelper.getTranslatedValue and the result is kept for later calls.
	 */
	public String getReportComment() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportComment)) {
			_TranslatedReportComment = TextHelper.getTranslatedValue(_CONTEXT, _ReportComment);
		}
		return _TranslatedReportComment;
	}

	public long getReportId() {
		return _ReportId;
	}

	public String getReportName() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportName)) {
			_TranslatedReportName = TextHelper.getTranslatedValue(_CONTEXT, _ReportName);
		}
		return _TranslatedReportName;
	}

	public String getSql() {
		return _SQL;
	}

	public long getTemplateId() {
		return _TemplateId;
	}

	/**
	 * The report row is read first because it may supply the template id used by the last query;
	 * its trp_id only applies when no template id above zero was passed in.
	 */
	private void initTemplate() {
		SQLiteDatabase db = _DbHelper.getReadableDatabase();
		if (_ReportId > 0) {
			Cursor reportData = db.query("report", new String[] { "trp_id", "rp_name", "rp_comment", "rp_is_active", "rp_is_user_definied" }, "_id =?", new String[] { String.valueOf(_ReportId) }, null, null, null);
			if (reportData.moveToFirst()) {
				if (!reportData.isNull(reportData.getColumnIndex("trp_id")) && (_TemplateId <= 0)) {
					_TemplateId = reportData.getLong(reportData.getColumnIndex("trp_id"));
				}
				_ReportName = reportData.getString(reportData.getColumnIndex("rp_name"));
				if (!reportData.isNull(reportData.getColumnIndex("rp_comment"))) {
					_ReportComment = reportData.getString(reportData.getColumnIndex("rp_comment"));
				}
				_IsActive = reportData.getInt(reportData.getColumnIndex("rp_is_active")) == 1;
				_IsUserDefinied = reportData.getInt(reportData.getColumnIndex("rp_is_user_definied")) == 1;
				// compare column 12 holds the project filter
				Cursor whereDataProject = db.query("report_where", new String[] { "rw_value_1" }, "rp_id =? AND rc_id = 12", new String[] { String.valueOf(_ReportId) }, null, null, null);
				if (whereDataProject.moveToFirst()) {
					_ProjectId = whereDataProject.getLong(0);
				}
				whereDataProject.close();
				// Takes the first returned where row that carries a dynamic value id; any further
				// such rows are ignored.
				Cursor whereDataTime = db.query("report_where", new String[] { "dv_id_1" }, "rp_id =? AND dv_id_1 IS NOT NULL", new String[] { String.valueOf(_ReportId) }, null, null, null);
				if (whereDataTime.moveToFirst()) {
					_DynamicValieId = whereDataTime.getLong(0);
				}
				whereDataTime.close();
			}
			reportData.close();
		}
		// Runs both for a passed template id and for one just read from the report row.
		if (_TemplateId > 0) {
			Cursor templateData = db.query("template_report", new String[] { "rt_id" }, "_id =?", new String[] { String.valueOf(_TemplateId) }, null, null, null);
			if (templateData.moveToFirst()) {
				_ReportTypeId = templateData.getLong(templateData.getColumnIndex("rt_id"));
			}
			templateData.close();
		}
		db.close();
	}

	/**
	 * Returns the id written by saveReport, which on the insert path is a newly generated row id,
	 * or -1000L if saving failed.
	 */
	public long save() {
		if (saveReport()) {
			return _ReportId;
		} else {
			return -1000L;
		}
	}

	/**
	 * Everything runs in one transaction, so a failure anywhere discards the deletes and inserts
	 * together.
	 */
	private boolean saveReport() {
		boolean returnValue;
		SQLiteDatabase db = _DbHelper.getWritableDatabase();
		try {
			db.beginTransaction();
			// A stored report that is not user-defined keeps its structure; only the active flag
			// is written.
			if (!_IsUserDefinied && _ReportId > 0) {
				ContentValues updateValues = new ContentValues();
				updateValues.put("rp_is_active", _IsActive);
				db.update("report", updateValues, "_id =?", new String[] { String.valueOf(_ReportId) });
				db.setTransactionSuccessful();
				returnValue = true;
			} else if (clearOldData(db, false)) {
				ContentValues insertValues = new ContentValues();
				if (TextHelper.isNullWhiteSpaceOrEmpty(getReportComment())) {
					insertValues.putNull("rp_comment");
				} else {
					insertValues.put("rp_comment", getReportComment());
				}
				insertValues.put("rp_is_active", _IsActive);
				insertValues.put("rp_name", getReportName());
				insertValues.put("trp_id", _TemplateId);
				insertValues.put("rt_id", _ReportTypeId);
				// The report gets a new id even when an old one was deleted, and every child row
				// below is keyed to that new id.
				_ReportId = db.insert("report", null, insertValues);
				// Copies the template's select columns; rs_as_name is always null and a missing
				// cf_id stays null.
				Cursor selectData = db.query("template_report_select", null, "trp_id =?", new String[] { String.valueOf(_TemplateId) }, null, null, null);
				while (selectData.moveToNext()) {
					insertValues.clear();
					insertValues.putNull("rs_as_name");
					if (!selectData.isNull(selectData.getColumnIndex("cf_id"))) {
						insertValues.put("cf_id", selectData.getLong(selectData.getColumnIndex("cf_id")));
					} else {
						insertValues.putNull("cf_id");
					}
					insertValues.put("rs_display_format", selectData.getString(selectData.getColumnIndex("trs_display_format")));
					insertValues.put("rs_order", selectData.getString(selectData.getColumnIndex("trs_order")));
					insertValues.put("rc_id", selectData.getString(selectData.getColumnIndex("rc_id")));
					insertValues.put("rp_id", _ReportId);
					db.insert("report_select", null, insertValues);
				}
				selectData.close();
				Cursor groupData = db.query("template_report_group", null, "trp_id =?", new String[] { String.valueOf(_TemplateId) }, null, null, null);
				while (groupData.moveToNext()) {
					insertValues.clear();
					insertValues.put("rg_order", groupData.getString(groupData.getColumnIndex("trg_order")));
					insertValues.put("rc_id", groupData.getString(groupData.getColumnIndex("rc_id")));
					insertValues.put("rp_id", _ReportId);
					db.insert("report_group", null, insertValues);
				}
				groupData.close();
				Cursor sortData = db.query("template_report_sort", null, "trp_id =?", new String[] { String.valueOf(_TemplateId) }, null, null, null);
				while (sortData.moveToNext()) {
					insertValues.clear();
					insertValues.put("rso_asc", sortData.getString(sortData.getColumnIndex("trso_asc")));
					insertValues.put("rso_order", sortData.getString(sortData.getColumnIndex("trso_order")));
					insertValues.put("rc_id", sortData.getString(sortData.getColumnIndex("rc_id")));
					insertValues.put("rp_id", _ReportId);
					db.insert("report_sort", null, insertValues);
				}
				sortData.close();
				// project filter (compare column 12, where condition 3)
				insertValues.clear();
				insertValues.putNull("dv_id_1");
				insertValues.putNull("dv_id_2");
				insertValues.put("rc_id", 12);
				insertValues.put("rp_id", _ReportId);
				// Written without a guard, unlike the dynamic value filter below, so an unset
				// project stores -1000L.
				insertValues.put("rw_value_1", _ProjectId);
				insertValues.putNull("rw_value_2");
				insertValues.put("wc_id", 3);
				db.insert("report_where", null, insertValues);
				// Added only when a dynamic value above zero was set.
				if (_DynamicValieId > 0) {
					// dynamic value filter (compare column 6, where condition 3)
					insertValues.clear();
					insertValues.put("dv_id_1", _DynamicValieId);
					insertValues.putNull("dv_id_2");
					insertValues.put("rc_id", 6);
					insertValues.put("rp_id", _ReportId);
					insertValues.putNull("rw_value_1");
					insertValues.putNull("rw_value_2");
					insertValues.put("wc_id", 3);
					db.insert("report_where", null, insertValues);
				}
				db.setTransactionSuccessful();
				returnValue = true;
			} else {
				returnValue = false;
			}
		} catch (Exception e) {
			returnValue = false;
		} finally {
			// Ending without setTransactionSuccessful rolls back, which is how the catch path
			// discards partial writes.
			if (db.inTransaction()) {
				db.endTransaction();
			}
			db.close();
			// Observers are notified after failures too, since this runs in finally.
			_CONTEXT.getContentResolver().notifyChange(ReportContentProvider.CONTENT_URI_REPORT, null);
			_CONTEXT.getContentResolver().notifyChange(ReportContentProvider.CONTENT_URI_REPORT_DATA, null);
		}
		return returnValue;
	}

	public void setDynamicValueId(long dynamicValueId) {
		_DynamicValieId = dynamicValueId;
	}

	public void setIsActive(boolean isActive) {
		if (isActive != _IsActive) {
			_IsActive = isActive;
		}
	}

	public void setProjectId(long projectId) {
		_ProjectId = projectId;
	}

	public void setReportComment(String reportComment) {
		// Compared with the displayed text, so setting the comment already shown changes nothing;
		// otherwise the raw and displayed text both take the new value and the getter returns it
		// untranslated.
		if (!TextHelper.nullEquals(reportComment, _TranslatedReportComment)) {
			_TranslatedReportComment = reportComment;
			_ReportComment = reportComment;
		}
	}

	public void setReportName(String reportName) {
		// Same rule as setReportComment: raw and displayed name are set together, so getReportName
		// skips translation.
		if (!TextHelper.nullEquals(reportName, _TranslatedReportName)) {
			_TranslatedReportName = reportName;
			_ReportName = reportName;
		}
	}
}
