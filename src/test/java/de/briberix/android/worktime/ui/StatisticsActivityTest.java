/*
 * Robolectric tests for the statistics screen, which has twelve report slots. Each test starts
 * from time records seeded straight into the work database and opens the activity. It then fills,
 * edits or clears slots through add buttons, the report dialog and long-click menus. The checks
 * cover the shown text, the report ids stored in PreferenceHolder and values read back through
 * ReportContentProvider. Slots load on background loader threads, so every check runs after a
 * bounded polling loop that idles the main looper.
 */
package de.briberix.android.worktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.prefs.PreferenceHolder;

@RunWith(RobolectricTestRunner.class)
public class StatisticsActivityTest {
	private final Context _App = RuntimeEnvironment.getApplication();
	/** First day of the last month, as SQLite's own clock gives it. */
	private String _LastMonth;

	/**
	 * Finished records of the default project: this month 4h on the 1st and 2.5h today (6:30);
	 * last month 8h on the 1st, 9th and 16th (three weeks) and 1h overtime on the 9th (25:00).
	 * Today's running record has no end and is not counted.
	 */
	@Before
	public void seedRecords() {
		// Clears every stored slot id so slots picked by an earlier test don't survive into this
		// one.
		for (int slot = 0; slot < 12; slot++)
			PreferenceHolder.getInstance(_App).deleteStatisticReportId(slot);
		// Opening and closing the reporting database lets its helper create it before the screen
		// or the tests query it.
		new ReportingDBHelper(_App).getWritableDatabase().close();
		SQLiteDatabase db = new DbHelper(_App).getWritableDatabase();
		// The dates come from SQLite rather than the JVM, so the seeded days match the 'now' the
		// report queries see. The columns are: 0 this month's 1st, 1 today, 2 last month's 1st, 3
		// its 9th, 4 its 16th.
		Cursor dates = db.rawQuery("SELECT DATE('now','start of month'), DATE('now'), DATE('now','start of month','-1 month'),"
				+ " DATE('now','start of month','-1 month','+8 days'), DATE('now','start of month','-1 month','+15 days')", null);
		dates.moveToFirst();
		_LastMonth = dates.getString(2);
		record(db, 1, dates.getString(0) + "T08:00", dates.getString(0) + "T12:00", 0);
		record(db, 1, dates.getString(1) + "T13:00", dates.getString(1) + "T15:30", 0);
		// With a null end this record is still running, so none of the expected totals include it.
		record(db, 1, dates.getString(1) + "T16:00", null, 0);
		// Columns 2 to 4 are the three days of last month. Each runs 08:00 to 16:30 minus a
		// 1800-second pause, which gives 8h.
		for (int day = 2; day < 5; day++)
			record(db, 1, dates.getString(day) + "T08:00", dates.getString(day) + "T16:30", 1800);
		record(db, 2, dates.getString(3) + "T17:00", dates.getString(3) + "T18:00", 0);
		dates.close();
		db.close();
	}

	@Test
	public void slotsShowAddedReportsAndAreChangedOrClearedByContextMenu() {
		StatisticsActivity activity = start();
		for (int slot = 1; slot <= 12; slot++)
			assertEquals(View.VISIBLE, view(activity, "cmd_add_report_", slot).getVisibility());

		view(activity, "cmd_add_report_", 1).performClick();
		// The second argument means the dialog must list exactly two reports.
		choose("Overtime this month", 2);
		view(activity, "cmd_add_report_", 2).performClick();
		choose("Overtime last month", 2);
		assertSlot(activity, 1, "Overtime this month", "0 06:30");
		assertSlot(activity, 2, "Overtime last month", "1 01:00");
		assertEquals(View.VISIBLE, view(activity, "cmd_add_report_", 3).getVisibility());
		// UI slot 1 is stored at preference index 0, which now holds report id 3.
		assertEquals(3, PreferenceHolder.getInstance(_App).getStatisticReportId(0));
		// The first data column holds raw seconds: 4h plus 2.5h is 6.5h, or 23400.
		Cursor value = _App.getContentResolver().query(ReportContentProvider.CONTENT_URI_REPORT_DATA, null,
				"_id =?", new String[] { "3" }, null);
		value.moveToFirst();
		assertEquals(23400, value.getLong(0));
		value.close();

		// Edit on slot 1 picks another report; delete on slot 2 empties it.
		contextMenu(view(activity, "lbl_report_content_", 1), 0);
		choose("Overtime last month", 2);
		assertSlot(activity, 1, "Overtime last month", "1 01:00");
		assertEquals(4, PreferenceHolder.getInstance(_App).getStatisticReportId(0));
		contextMenu(view(activity, "lbl_report_title_", 2), 1);
		View add2 = view(activity, "cmd_add_report_", 2);
		// Clearing reloads the slot asynchronously, so the test polls for the add button before
		// asserting.
		waitUntil(() -> add2.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, view(activity, "cmd_add_report_", 2).getVisibility());
		assertEquals(View.GONE, view(activity, "lbl_report_title_", 2).getVisibility());
		// A cleared slot is stored as -1.
		assertEquals(-1, PreferenceHolder.getInstance(_App).getStatisticReportId(1));

		// A slot whose report was switched off afterwards offers the add button again.
		ContentValues inactive = new ContentValues();
		inactive.put("rp_is_active", 0);
		// Switches report 4, which fills slot 1, off directly through the provider.
		_App.getContentResolver().update(Uri.withAppendedPath(ReportContentProvider.CONTENT_URI_REPORT, "4"), inactive, null, null);
		// A fresh activity makes the loaders read the changed report again.
		activity = start();
		assertEquals(View.VISIBLE, view(activity, "cmd_add_report_", 1).getVisibility());
		assertEquals(View.GONE, view(activity, "lbl_report_content_", 1).getVisibility());
	}

	@Test
	public void timeAndDateTimeValuesAreReadInTheirOwnFormats() {
		SQLiteDatabase db = new ReportingDBHelper(_App).getWritableDatabase();
		// The doubled quotes escape the single quotes inside the SQL string. Column 20 is typed
		// TIME and column 21 DATETIME, and both yield 07:45 on the same date.
		db.execSQL("INSERT INTO report_column VALUES (20, 1, 'TIME(vbr_start_date || '' 07:45'')', 'First start time', 'TIME', 100)");
		db.execSQL("INSERT INTO report_column VALUES (21, 1, 'vbr_start_date || ''T07:45''', 'First start', 'DATETIME', 100)");
		db.close();
		long time = singleReport("First start time", 20, "MEDIUM");
		long dateTime = singleReport("First start", 21, "LONG");
		PreferenceHolder.getInstance(_App).setStatisticReportId(0, time);
		PreferenceHolder.getInstance(_App).setStatisticReportId(1, dateTime);

		StatisticsActivity activity = start();
		String timeText = ((TextView) view(activity, "lbl_report_content_", 1)).getText().toString();
		String dateTimeText = ((TextView) view(activity, "lbl_report_content_", 2)).getText().toString();
		assertTrue(timeText, timeText.startsWith("7:45:00"));
		// The check takes the year from _LastMonth and does not depend on the long date layout of
		// the locale.
		assertTrue(dateTimeText, dateTimeText.contains(_LastMonth.substring(0, 4)) && dateTimeText.contains(" 7:45:00"));
	}

	/**
	 * Creates a report named name through the provider and links it to one column with the given
	 * display format. It returns the new report id taken from the inserted URI.
	 */
	private long singleReport(String name, long column, String format) {
		ContentValues report = new ContentValues();
		report.put("rt_id", 3);
		report.put("rp_name", name);
		long id = Long.parseLong(_App.getContentResolver().insert(ReportContentProvider.CONTENT_URI_REPORT, report).getLastPathSegment());
		SQLiteDatabase db = new ReportingDBHelper(_App).getWritableDatabase();
		db.execSQL("INSERT INTO report_select (rp_id, cf_id, rc_id, rs_order, rs_display_format) VALUES (?, 1, ?, 1, ?)",
				new Object[] { id, column, format });
		db.close();
		return id;
	}

	/**
	 * Every record goes to project 1. The pause is in seconds, as the 8h totals above show.
	 */
	private static void record(SQLiteDatabase db, int timeType, String start, String end, int pause) {
		db.execSQL("INSERT INTO time_record (pj_id, tt_id, tr_start_time, tr_end_time, tr_pause_duration) VALUES (1, ?, ?, ?, ?)",
				new Object[] { timeType, start, end, pause });
	}

	/** Opens the screen and waits until all twelve slots have loaded (each then carries a tag). */
	private static StatisticsActivity start() {
		StatisticsActivity activity = TestSupport.start(StatisticsActivity.class, null);
		waitUntil(() -> {
			for (int slot = 1; slot <= 12; slot++)
				if (view(activity, "cmd_add_report_", slot).getTag() == null)
					return false;
			return true;
		});
		return activity;
	}

	/** Bounded wait for the loaders' background threads. */
	private static void waitUntil(BooleanSupplier done) {
		// After at most 40 idle rounds it returns without failing, and the assertions that follow
		// report any state that never arrived.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
			TestSupport.idle();
	}

	private static View view(StatisticsActivity activity, String name, int slot) {
		// Resolves ids such as cmd_add_report_3 by name at runtime, so one helper serves all
		// twelve slots.
		return activity.findViewById(activity.getResources().getIdentifier(name + slot, "id", activity.getPackageName()));
	}

	/** Clicks the row with this report name in the report dialog, which lists the given number. */
	private static void choose(String report, int count) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = dialog.getListView();
		// The count is checked first so a dialog listing extra or missing reports fails here.
		assertEquals(count, list.getAdapter().getCount());
		// Clicks every row whose line1 text matches. If no row matches, nothing is clicked and the
		// later slot assertions fail.
		for (int i = 0; i < count; i++)
			if (report.equals(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.line1)).getText().toString()))
				shadowOf(dialog).clickOnItem(i);
		TestSupport.idle();
	}

	private static void contextMenu(View view, int item) {
		// Under Robolectric the long-click menu shows up as the latest AlertDialog, whose item
		// index picks the action.
		view.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		TestSupport.idle();
	}

	private static void assertSlot(StatisticsActivity activity, int slot, String title, String value) {
		// Waits for the title because the slot fills in only after its loader finishes. A filled
		// slot also hides its add button.
		waitUntil(() -> title.equals(((TextView) view(activity, "lbl_report_title_", slot)).getText().toString()));
		assertEquals(title, ((TextView) view(activity, "lbl_report_title_", slot)).getText().toString());
		assertEquals(value, ((TextView) view(activity, "lbl_report_content_", slot)).getText().toString());
		assertEquals(View.GONE, view(activity, "cmd_add_report_", slot).getVisibility());
	}
}
