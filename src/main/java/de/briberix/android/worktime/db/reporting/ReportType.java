/*
 * Loads one report_type row by id when constructed and exposes its name and comment, each
 * translated on first read, plus its SQL text. If no row exists, the constructor throws
 * NullPointerException after closing the cursor, database and helper.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.briberix.android.worktime.base.TextHelper;

public class ReportType {

	private final Context _CONTEXT;
	private final long _ID;
	private String _ReportTypeName;
	private String _ReportTypeComment;
	private String _TranslatedReportTypeName;
	private String _TranslatedReportTypeComment;
	private String _ReportTypeSQL;

	public ReportType(Context context, long id) throws NullPointerException {
		_CONTEXT = context;
		_ID = id;
		initReportType();
	}

	public long getId() {
		return _ID;
	}

	/**
	 * Translates and caches the name while the cached text is blank; the comment getter below
	 * works the same way.
	 */
	public String getReportTypeName() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportTypeName)) {
			_TranslatedReportTypeName = TextHelper.getTranslatedValue(_CONTEXT, _ReportTypeName);
		}
		return _TranslatedReportTypeName;
	}
	
	public String getReportTypeComment() {
		if (TextHelper.isNullWhiteSpaceOrEmpty(_TranslatedReportTypeComment)) {
			_TranslatedReportTypeComment = TextHelper.getTranslatedValue(_CONTEXT, _ReportTypeComment);
		}
		return _TranslatedReportTypeComment;
	}

	public String getSQL() {
		return _ReportTypeSQL;
	}

	/**
	 * Both branches close the cursor, database and a helper created just for this read, so nothing
	 * stays open after construction, even when it throws.
	 */
	private void initReportType() {
		ReportingDBHelper dbHelper = new ReportingDBHelper(_CONTEXT);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor data = db.query(ReportTypeTable.TABLE_NAME, null, "_id =?", new String[] { String.valueOf(_ID) }, null, null, null);
		if (data.moveToFirst()) {
			_ReportTypeName = data.getString(data.getColumnIndex(ReportTypeTable.COLUMN_NAME));
			// The comment column is nullable, so it is checked for null before being read.
			_ReportTypeComment = data.isNull(data.getColumnIndex(ReportTypeTable.COLUMN_COMMENT)) ? null : data.getString(data.getColumnIndex(ReportTypeTable.COLUMN_COMMENT));
			_ReportTypeSQL = data.getString(data.getColumnIndex(ReportTypeTable.COLUMN_SQL));
			data.close();
			db.close();
			dbHelper.close();
		} else {
			data.close();
			db.close();
			dbHelper.close();
			throw new NullPointerException("No such report type found in database!");
		}
	}
}
