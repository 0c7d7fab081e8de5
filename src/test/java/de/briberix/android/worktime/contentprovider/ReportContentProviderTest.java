/*
 * Exercises ReportContentProvider and the reporting classes behind it. The tests cover the four
 * seeded reports and their guard, the user reports under the plain and the active URI, and report
 * data that runs a report against the records of the data database. They also cover the lookup
 * URIs for report types, select columns, templates and dynamic values, and the ISO week overtime
 * report. Two further tests go below the provider: one runs ReportWhere conditions on SQLite
 * directly, and one checks that ReportTable.getReportData closes the cursor it opens on the
 * reporting database.
 */
package de.briberix.android.worktime.contentprovider;

import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.assertRejected;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.column;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.id;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.insert;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.values;
import static de.briberix.android.worktime.contentprovider.ReportContentProvider.*;
import static de.briberix.android.worktime.contentprovider.RecordsContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportTable;
import de.briberix.android.worktime.db.reporting.ReportWhere;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReportContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void reportsAndActiveReportsKeepTheSeededReports() {
		Uri reports = CONTENT_URI_REPORT;
		Uri active = CONTENT_URI_ACTIVE_REPORT;
		long mine = insert(reports, "rt_id", 1, "rp_name", "Mine", "rp_is_active", 0);
		// Forced is sent with rp_is_active 0 through the active URI, yet it is listed below as
		// active, while Mine, inserted through the plain URI, is not.
		long forced = insert(active, "rt_id", 1, "rp_name", "Forced", "rp_is_active", 0);
		assertEquals("1,2,3,4," + mine + "," + forced, column(reports, "_id", null));

		assertEquals("1,2,3,4," + forced, column(active, "_id", null));
		// The active item URI of the inactive report Mine gives no rows.
		assertEquals("", column(id(active, mine), "_id", null));
		assertEquals(CONTENT_ITEM_TYPE_REPORT, resolver.getType(id(active, 1)));

		// a seeded report keeps its name, but can be switched off
		assertEquals(0, resolver.update(id(reports, 1), values("rp_name", "Renamed"), null, null));
		// The values keep rp_name, which is dropped, but rp_is_active is written, so one row
		// changes and report 1 leaves the active list.
		assertEquals(1, resolver.update(id(active, 1), values("rp_name", "Renamed", "rp_is_active", 0), null, null));
		assertEquals("rp_day_worktime_name", column(id(reports, 1), "rp_name", null));
		assertEquals("2,3,4," + forced, column(active, "_id", null));
		// the caller's selection cannot reach past the guard of the seeded reports
		assertEquals(1, resolver.delete(reports, "rp_name = ? OR _id = 1", new String[] { "Forced" }));
		// With no selection, only the remaining user report, Mine, is removed; the four seeded
		// ones stay.
		assertEquals(1, resolver.delete(reports, null, null));
		assertEquals("1,2,3,4", column(reports, "_id", null));

		// Rejected in turn: a column the active reports do not expose, and an id that is not a
		// number.
		assertRejected(() -> resolver.query(active, new String[] { "rs_order" }, null, null, null));
		assertRejected(() -> resolver.query(Uri.withAppendedPath(reports, "abc"), null, null, null, null));
	}

	@Test
	public void reportDataTypesSelectsTemplatesAndDynamicValues() {
		// Three records of two hours each, two of them on the same day, so the per-day sums are
		// 14400 and 7200.
		for (String day : new String[] { "2024-05-06", "2024-05-07", "2024-05-07" }) {
			insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 1, "tr_start_time", day + "T08:00", "tr_end_time", day + "T10:00");
		}
		// report 1 sums the work time per day on the data database
		assertEquals("14400,7200", column(CONTENT_URI_REPORT_DATA, null, "_id =? AND rt_id <>3", "1"));

		// The three report types in id order, stored as translation keys.
		assertEquals("rt_select_name,rt_distinct_select_name,rt_single_name", column(CONTENT_URI_REPORT_TYPE, "rt_name", null));
		assertEquals("SELECT DISTINCT ?", column(id(CONTENT_URI_REPORT_TYPE, 2), "rt_sql", null));
		assertEquals("rc_vrb_start_year_as_name,rc_vrb_start_month_as_name,rc_vrb_start_day_as_name,rc_vrb_duration_as_name", column(CONTENT_URI_REPORT_SELECT, "rc_column_as_name", "rp_id =?", "1"));
		assertEquals("trp_worktime_a_day_name", column(id(CONTENT_URI_TEMPLATE_REPORT, 3), "trp_name", null));
		assertEquals(10, resolver.query(CONTENT_URI_TEMPLATE_REPORT, null, null, null, null).getCount());
		assertEquals("dv_today_name", column(id(CONTENT_URI_DYNAMIC_VALUE, 1), "dv_name", null));
		assertEquals(18, resolver.query(CONTENT_URI_DYNAMIC_VALUE, null, null, null, null).getCount());

		// Rejected in turn: a dynamic value column that is not readable, and any update of the
		// report types.
		assertRejected(() -> resolver.query(CONTENT_URI_DYNAMIC_VALUE, new String[] { "dv_ready_condition" }, null, null, null));
		assertRejected(() -> resolver.update(CONTENT_URI_REPORT_TYPE, values("rt_name", "x"), null, null));
	}

	/** The rows of a report's data as a caller reads them, without the _id column. */
	private String reportRows(long report) {
		// Report data is chosen by the selection _id =? rather than by an id in the URI.
		Cursor cursor = resolver.query(CONTENT_URI_REPORT_DATA, null, "_id =?", new String[] { String.valueOf(report) }, null);
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			for (int i = 1; i < cursor.getColumnCount(); i++) {
				// Column 0 (_id) is skipped. Columns are joined with "|" and rows with ";", and a
				// null cell is written as "null".
				text.append(i > 1 ? "|" : text.length() == 0 ? "" : ";").append(cursor.getString(i));
			}
		}
		cursor.close();
		return text.toString();
	}

	@Test
	public void weeklyOvertimeCountsIsoWeeksAndADayWithWorkAndOvertimeAsWorkingDay() {
		// Type -1 is the per-day definition, with 28800 seconds of work time for each day.
		long day = insert(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, "pj_id", 1, "wtd_type", -1, "wtd_type_name", "day");
		insert(PreferenceContentProvider.CONTENT_URI_WORK_TIME, "wtd_id", day, "wt_worktime", 28800);
		// Thursday and Friday of week 53 of 2020, one hour and two hours over
		insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 1, "tr_start_time", "2020-12-31T08:00", "tr_end_time", "2020-12-31T17:00");
		insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 1, "tr_start_time", "2021-01-01T08:00", "tr_end_time", "2021-01-01T18:00");
		// Monday of week 1 of 2025: an hour of overtime beside a full work day
		insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 2, "tr_start_time", "2024-12-30T16:00", "tr_end_time", "2024-12-30T17:00");
		insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 1, "tr_start_time", "2024-12-30T08:00", "tr_end_time", "2024-12-30T16:00");

		// Week 53 of 2020 sums 3600 + 7200 = 10800. Monday 2024-12-30 falls in ISO week 1 of 2025
		// and shows only its hour of overtime. The newer week comes first.
		assertEquals("2025|1|3600;2020|53|10800", reportRows(2));
	}

	@Test
	public void whereConditionsAndDynamicValuesCompareAsTheyRead() {
		Application app = RuntimeEnvironment.getApplication();
		// The conditions run on the data database, where STRFTIME is available through SQLite.
		SQLiteDatabase db = new DbHelper(app).getReadableDatabase();
		String[] wheres = {
				// less or equal (8) than 2024, now (2), the week two weeks back (10)
				"(SELECT 2024 AS vbr_start_year) WHERE " + new ReportWhere(app, 1, 4, 8, -1000, -1000, "2024", null).getSql(),
				"(SELECT STRFTIME('%Y-%m-%dT%H:%M', 'now') AS vbr_start_date) WHERE " + new ReportWhere(app, 1, 3, 3, 2, -1000, null, null).getSql(),
				"(SELECT CAST(STRFTIME('%W', 'now', '-14 days') AS INTEGER) AS vbr_start_week) WHERE " + new ReportWhere(app, 1, 7, 3, 10, -1000, "2", null).getSql() };
		// Each source is a single row with a column named like the view's. The where clause keeps
		// that row only if ReportWhere's SQL accepts it, hence the count 1.
		for (String where : wheres) {
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM " + where, null);
			cursor.moveToFirst();
			// The message is the full SQL, so a failing assertion shows which condition failed.
			assertEquals(where, 1, cursor.getInt(0));
			cursor.close();
		}
	}

	@Test
	public void reportDataClosesTheCursorOnTheReport() {
		Application app = RuntimeEnvironment.getApplication();
		// Opening through ReportingDBHelper creates wtt_reporting.db with its schema, so the
		// direct open below finds the file.
		new ReportingDBHelper(app).getReadableDatabase().close();
		List<Cursor> opened = new ArrayList<>();
		// The cursor factory records every cursor the reporting database opens, so the test can
		// later check each of them.
		SQLiteDatabase reports = SQLiteDatabase.openDatabase(app.getDatabasePath("wtt_reporting.db").getPath(), (db, driver, table, query) -> {
			Cursor cursor = new SQLiteCursor(driver, table, query);
			opened.add(cursor);
			return cursor;
		}, SQLiteDatabase.OPEN_READWRITE);
		Cursor data = new ReportTable(app).getReportData(reports, new DbHelper(app).getReadableDatabase(), ReportTable.DATA_ITEM_ID, id(CONTENT_URI_REPORT_DATA, 1), null, null, null, null);
		data.close();
		// Exactly one cursor is opened on the report definitions, and it is closed once the data
		// cursor is closed.
		assertEquals(1, opened.size());
		assertTrue(opened.get(0).isClosed());
		reports.close();
	}
}
