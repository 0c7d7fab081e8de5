/*
 * Robolectric tests of ReportResultListActivity over records seeded through the records provider.
 * Each test starts the activity via TestSupport and waits, bounded, for the report loader. It then
 * compares the column captions, the count label and the row texts, which texts() flattens into
 * "|"-joined strings. They cover the spinner selector and, under the large-land qualifier, the
 * list selector, and show that the last chosen report is restored. They also check CSV export into
 * external storage through the written file and the toast that reports the result.
 */
package de.briberix.android.worktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.prefs.AppPreferenceActivity;
import de.briberix.android.worktime.prefs.PreferenceHolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Report results (menu) and their CSV export, with finished records on several days and weeks.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportResultListActivityResultsTest {
	/**
	 * Newest day first. 12 March is 5:00 from its 3 h work and 2 h overtime records; 2 April runs
	 * 07:00 to 15:00. The running record of 3 April appears nowhere.
	 */
	private static final String DAYS_HEADER = "Year|Month|Day|Work time";
	private static final String[] DAYS = { "2024|4|2|8:00", "2024|3|12|5:00", "2024|3|5|9:00", "2024|3|4|8:30" };
	private static final String WEEKS_HEADER = "Week year|Week|Overtime";
	/**
	 * Week 10 adds 8:30 on 4 March and 9:00 on 5 March to give 17:30. Week 11 holds the 12 March
	 * records, 3:00 plus 2:00. Week 14 holds 2 April.
	 */
	private static final String[] WEEKS = { "2024|14|8:00", "2024|11|5:00", "2024|10|17:30" };

	@Before
	public void freshPreferenceHolder() throws Exception {
		// Resets the PreferenceHolder singleton so it reads this test's application and
		// preferences.
		TestSupport.forgetPreferenceHolder();
	}

	/**
	 * Every record goes to project 1; a null end leaves the record running.
	 */
	public static void record(String start, String end, long timeType) {
		ContentValues values = new ContentValues();
		values.put("pj_id", 1L);
		values.put("tt_id", timeType);
		values.put("tr_start_time", start);
		values.put("tr_end_time", end);
		RuntimeEnvironment.getApplication().getContentResolver().insert(RecordsContentProvider.CONTENT_URI_TIME_RECORD, values);
	}

	/** Two days in week 10, a work and an overtime record on one day of week 11, one day in week 14 and a running record. */
	public static void seedRecords() {
		record("2024-03-04T08:00", "2024-03-04T16:30", 1);
		record("2024-03-05T08:00", "2024-03-05T17:00", 1);
		record("2024-03-12T09:00", "2024-03-12T12:00", 1);
		record("2024-03-12T13:00", "2024-03-12T15:00", 2);
		record("2024-04-02T07:00", "2024-04-02T15:00", 1);
		record("2024-04-03T07:00", null, 1);
	}

	/** The texts of a row or header view, joined with "|". */
	public static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder joined = new StringBuilder();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			joined.append(i == 0 ? "" : "|").append(texts(((ViewGroup) view).getChildAt(i)));
		return joined.toString();
	}

	/**
	 * Waits, bounded, for the report's loader, then checks the shown report: its column headers,
	 * its count and its rows as they are on the screen.
	 */
	public static void assertShown(ReportResultListActivity activity, String header, String... rows) {
		View results = activity.findViewById(R.id.frag_report_list);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// The loader fills the list asynchronously, so both the captions and the row count are
		// awaited. The assertions that follow then fail with the actual texts if the wait ran out.
		await(() -> header.equals(texts(results.findViewById(R.id.column_captions))) && list.getChildCount() == rows.length);
		assertEquals(header, texts(results.findViewById(R.id.column_captions)));
		assertEquals(String.valueOf(rows.length), ((TextView) results.findViewById(R.id.lbl_count_value)).getText().toString());
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, results.findViewById(R.id.no_data).getVisibility());
		assertEquals(rows.length, list.getChildCount());
		for (int i = 0; i < rows.length; i++)
			assertEquals(rows[i], texts(list.getChildAt(i)));
	}

	/** Lets the loaders' background threads work until the condition holds, bounded to about 25 s. */
	public static void await(BooleanSupplier done) {
		// Checks the condition before each idle round and stops after 100 rounds without failing;
		// callers must assert the outcome themselves.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
			TestSupport.idle();
	}

	/**
	 * The menu's intent is used to start the activity, first on an empty database and then after
	 * seeding.
	 */
	@Test
	public void spinnerShowsActiveListReportsWithHeadersFormattedRowsOrNoDataAndRemembersTheLast() {
		MainScreenActivity main = TestSupport.start(MainScreenActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.mnu_report_list);
		Intent fromMenu = shadowOf(main).getNextStartedActivity();
		assertEquals(ReportResultListActivity.class.getName(), fromMenu.getComponent().getClassName());

		ReportResultListActivity empty = TestSupport.start(ReportResultListActivity.class, fromMenu);
		View results = empty.findViewById(R.id.frag_report_list);
		// With no records the no-data view replaces the list and the count shows 0.
		await(() -> results.findViewById(R.id.no_data).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, results.findViewById(R.id.no_data).getVisibility());
		assertEquals(View.GONE, results.findViewById(android.R.id.list).getVisibility());
		assertEquals("0", ((TextView) results.findViewById(R.id.lbl_count_value)).getText().toString());

		seedRecords();
		ReportResultListActivity activity = TestSupport.start(ReportResultListActivity.class, fromMenu);
		assertShown(activity, DAYS_HEADER, DAYS);
		Spinner reports = (Spinner) activity.findViewById(R.id.frag_report_spinner_select).findViewById(R.id.sel_items);
		// The single-value reports 3 and 4 belong to the statistics.
		assertEquals(2, reports.getCount());
		assertEquals("Work time per day", texts(reports.getSelectedView().findViewById(R.id.line1)));

		reports.setSelection(1);
		TestSupport.idle();
		assertShown(activity, WEEKS_HEADER, WEEKS);

		ReportResultListActivity again = TestSupport.start(ReportResultListActivity.class, fromMenu);
		assertShown(again, WEEKS_HEADER, WEEKS);
		// Reopening selects the report chosen last, the weekly report with id 2.
		assertEquals(2L, ((Spinner) again.findViewById(R.id.sel_items)).getSelectedItemId());
	}

	/**
	 * On large landscape screens a list of reports with their descriptions replaces the spinner
	 * fragment.
	 */
	@Test
	@Config(qualifiers = "large-land")
	public void listSelectorOnLargeLandShowsTheTappedReportAndRemembersIt() {
		seedRecords();
		ReportResultListActivity activity = TestSupport.start(ReportResultListActivity.class, null);
		assertShown(activity, DAYS_HEADER, DAYS);
		assertTrue(activity.findViewById(R.id.frag_report_spinner_select) == null);
		ListView reports = (ListView) activity.findViewById(R.id.frag_report_list_select).findViewById(android.R.id.list);
		// Each selector row shows a report's name and its description.
		assertEquals(2, reports.getChildCount());
		assertEquals("Work time per day|Work time of each day", texts(reports.getChildAt(0)));
		assertEquals("Overtime per week|Overtime of each week", texts(reports.getChildAt(1)));

		shadowOf(reports).performItemClick(1);
		TestSupport.idle();
		assertShown(activity, WEEKS_HEADER, WEEKS);

		ReportResultListActivity again = TestSupport.start(ReportResultListActivity.class, null);
		assertShown(again, WEEKS_HEADER, WEEKS);
	}

	/**
	 * The export writes the weekly report after it is shown; pointing the export path at an
	 * existing file makes the next export cancel.
	 */
	@Test
	public void exportWritesTheShownReportAsCsvOrCancelsOnAnExportPathThatIsAFile() throws Exception {
		seedRecords();
		ReportResultListActivity activity = TestSupport.start(ReportResultListActivity.class, null);
		((Spinner) activity.findViewById(R.id.sel_items)).setSelection(1);
		assertShown(activity, WEEKS_HEADER, WEEKS);

		// The toast record is cleared so that awaitToast waits for this export's message and not
		// an earlier one.
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.mnu_export);
		String toast = awaitToast();
		File dir = new File(Environment.getExternalStorageDirectory(), "export/briberix");
		File[] files = dir.listFiles();
		assertNotNull(files);
		assertEquals(1, files.length);
		assertTrue(files[0].getName(), files[0].getName().matches("report_Overtime_per_week_\\d{14}\\.csv"));
		// Header line first, then one line per row; every field is quoted, separated by commas,
		// and each line ends with a newline.
		assertEquals("\"Week year\",\"Week\",\"Overtime\"\n\"2024\",\"14\",\"8:00\"\n\"2024\",\"11\",\"5:00\"\n\"2024\",\"10\",\"17:30\"\n",
				new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8));
		assertEquals("3 rows exported.", toast);

		// A mistyped export path that names the file just written: the export is cancelled.
		Context app = RuntimeEnvironment.getApplication();
		// The export directory now names a regular file, so no directory can be used there.
		AppPreferenceActivity.getAppPreferences(app).edit().putString(PreferenceHolder.EXPORT_PATH, "export/briberix/" + files[0].getName()).commit();
		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.mnu_export);
		assertEquals("Export canceled.", awaitToast());
		// The cancelled export wrote nothing and left the earlier file in place.
		assertEquals(1, dir.listFiles().length);
		assertTrue(files[0].isFile());
	}

	@Test
	public void exportWritesDateAndTimeOfADateTimeColumn() throws Exception {
		record("2024-03-04T08:00", "2024-03-04T16:30", 1);
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = new ReportingDBHelper(app).getWritableDatabase();
		// Column 21 appends T07:45 to each record's start date and is typed DATETIME; the doubled
		// quotes escape the literal inside the SQL string.
		db.execSQL("INSERT INTO report_column VALUES (21, 1, 'vbr_start_date || ''T07:45''', 'First start', 'DATETIME', 100)");
		db.close();
		ContentValues report = new ContentValues();
		report.put("rt_id", 1);
		report.put("rp_name", "Starts");
		// A new report of type 1; its id is the last segment of the returned URI.
		long id = Long.parseLong(app.getContentResolver().insert(ReportContentProvider.CONTENT_URI_REPORT, report).getLastPathSegment());
		// Adds columns 21 and 1 to the new report; the caption check below expects column 21
		// first.
		new ReportSelect(app, id, 21, -1, null, 1).saveSelect(id);
		new ReportSelect(app, id, 1, -1, null, 2).saveSelect(id);
		db = new ReportingDBHelper(app).getWritableDatabase();
		// Sets the FULL display format on every select of the new report.
		db.execSQL("UPDATE report_select SET rs_display_format = 'FULL' WHERE rp_id = ?", new Object[] { id });
		db.close();
		ReportResultListActivity activity = TestSupport.start(ReportResultListActivity.class, null);
		Spinner reports = (Spinner) activity.findViewById(R.id.sel_items);
		// The report is chosen by id because its position among the offered reports is not fixed.
		for (int i = 0; i < reports.getCount(); i++)
			if (reports.getItemIdAtPosition(i) == id)
				reports.setSelection(i);
		await(() -> texts(activity.findViewById(R.id.column_captions)).startsWith("First start|"));

		ShadowToast.reset();
		shadowOf(activity).clickMenuItem(R.id.mnu_export);
		assertEquals("1 rows exported.", awaitToast());
		File[] files = new File(Environment.getExternalStorageDirectory(), "export/briberix").listFiles();
		String csv = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		// The exported DATETIME value holds both the date and the time with seconds.
		assertTrue(csv, csv.startsWith("\"First start\",") && csv.contains("2024") && csv.contains("7:45:00"));
	}

	/** Waits, bounded, for the export task on its background thread to show its toast. */
	static String awaitToast() {
		// The export runs on a background thread, so the latest toast stays null until it posts
		// its message.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
