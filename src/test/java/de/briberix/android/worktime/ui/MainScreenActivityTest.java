/*
 * Robolectric tests drive MainScreenActivity against the app's own content providers, preferences
 * and reporting database. Each test seeds projects, pause rules or records through the content
 * resolver, starts the activity via TestSupport, then clicks views or menu items. After each step
 * it runs TestSupport.idle() so queued work completes, then reads stored rows and shown texts
 * back. setUp and tearDown both reset the PreferenceHolder singleton. tearDown also restores the
 * default locale, which one test switches to German.
 */
package de.briberix.android.worktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.Locale;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.prefs.AppPreferenceActivity;
import de.briberix.android.worktime.prefs.PreferenceHolder;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
	/**
	 * Preference key under which the activity keeps the id of the last selected project; tests
	 * write it to preset a selection and read it to check what the activity remembered.
	 */
	private static final String LAST_SELECTED = "last_selected_ui.MainScreenActivity";
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, so tearDown can put back the locale that the
	 * language test replaces.
	 */
	private final Locale locale = Locale.getDefault();

	/**
	 * PreferenceHolder keeps its first context for the whole process, but each test runs a new app.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.forgetPreferenceHolder();
	}

	@After
	public void tearDown() throws Exception {
		// Cleared again afterwards so a holder bound to this test's application does not carry
		// over into whatever runs next in the same process.
		TestSupport.forgetPreferenceHolder();
		Locale.setDefault(locale);
	}

	@Test
	public void opensWithSeededProjectStartButtonAndChangeLog() {
		// Started with a null intent on a fresh database, so only the seeded default project
		// exists and no last opened version is stored yet.
		MainScreenActivity activity = TestSupport.start(MainScreenActivity.class, null);

		Spinner projects = (Spinner) activity.findViewById(R.id.sel_items);
		assertEquals("Default project", ((TextView) projects.getSelectedView().findViewById(R.id.line1)).getText().toString());
		assertEquals(activity.getString(R.string.cmd_start), ((Button) activity.findViewById(R.id.cmd_start_end)).getText().toString());

		// On this first start the change log is expected to be open; the language test below shows
		// it appears only once per build version.
		Dialog changeLog = ShadowDialog.getLatestDialog();
		assertTrue(changeLog != null && changeLog.isShowing());
	}

	@Test
	public void startRecordsTheSelectedActiveProject() {
		// addProject returns the new row id; the second argument is pj_is_active, so "Retired" is
		// inactive.
		long second = addProject("Second", 1);
		addProject("Retired", 0);
		MainScreenActivity activity = launch();
		Spinner projects = (Spinner) activity.findViewById(R.id.sel_items);
		// Two entries: the seeded default project plus "Second"; "Retired" is filtered out.
		assertEquals("inactive projects are not offered", 2, projects.getCount());

		projects.setSelection(1);
		TestSupport.idle();
		Date before = new Date(System.currentTimeMillis() / 60000 * 60000);
		activity.findViewById(R.id.cmd_start_end).performClick();
		TestSupport.idle();

		// Column indexes follow records(): 1 pj_id, 2 tt_id, 3 start, 4 end, 5 pause duration.
		Cursor rows = records();
		assertEquals(1, rows.getCount());
		rows.moveToFirst();
		assertEquals(second, rows.getLong(1));
		assertEquals(1, rows.getLong(2));
		// A started record has no end time yet; it stays open until the next click.
		assertTrue(rows.isNull(4));
		String start = rows.getString(3);
		assertTrue(start + " is now", start.equals(DbHelper.DB_DATETIME_FROMAT.format(before)) || start.equals(DbHelper.DB_DATETIME_FROMAT.format(new Date())));
		assertEquals(android.text.format.DateFormat.getLongDateFormat(activity).format(parse(start)), text(activity, R.id.txt_start_date));
		rows.close();
		assertEquals(activity.getString(R.string.cmd_end), text(activity, R.id.cmd_start_end));
		// While a record is open the project can't be switched.
		assertFalse("the spinner is locked", projects.isEnabled());
		// Starting a record also stores its project as the last selection.
		assertEquals(second, prefs().getLong(LAST_SELECTED, -1));
	}

	@Test
	public void endWritesTheEndAndThePauseOfTheRuleThatApplies() {
		long second = addProject("Second", 1);
		// Pause rules are (project, from, to, pause) in seconds: 21600 is 6 h, 32400 is 9 h. Only
		// the last rule is active, matches Second and covers 7 h.
		addPause(1L, 21600, 0, 600, 1); // another project
		addPause(second, 21600, 0, 3000, 0); // not active
		addPause(null, 0, 21600, 900, 1); // all projects, below 6 h
		addPause(second, 21600, 32400, 1800, 1); // 6 h to 9 h on this project: the one for 7 h
		MainScreenActivity activity = launch();
		Spinner projects = (Spinner) activity.findViewById(R.id.sel_items);
		projects.setSelection(1);
		TestSupport.idle();
		activity.findViewById(R.id.cmd_start_end).performClick();
		TestSupport.idle();
		// Moves the open record's start seven hours back; the update has no selection, so it hits
		// every record, and exactly one exists here.
		ContentValues sevenHoursAgo = new ContentValues();
		sevenHoursAgo.put("tr_start_time", DbHelper.DB_DATETIME_FROMAT.format(new Date(System.currentTimeMillis() - 7 * 3600000L)));
		app.getContentResolver().update(RecordsContentProvider.CONTENT_URI_TIME_RECORD, sevenHoursAgo, null, null);

		activity.findViewById(R.id.cmd_start_end).performClick();
		TestSupport.idle();

		Cursor rows = records();
		rows.moveToFirst();
		assertEquals(second, rows.getLong(1));
		// Stored times compare correctly as strings because the year-first format sorts
		// chronologically; the end must not lie after now.
		assertTrue(DbHelper.DB_DATETIME_FROMAT.format(new Date()).compareTo(rows.getString(4)) >= 0);
		assertTrue(rows.getString(4).compareTo(rows.getString(3)) > 0);
		// Trace: 7 h is 25200 s, inside 21600..32400 of Second's active rule, so 1800 s (30 min).
		// The 900 s rule stops at 21600, the 3000 s rule is inactive, and the 600 s rule belongs
		// to project 1.
		assertEquals(1800, rows.getInt(5));
		assertEquals(android.text.format.DateFormat.getLongDateFormat(activity).format(parse(rows.getString(4))), text(activity, R.id.txt_end_date));
		rows.close();
		assertEquals(activity.getString(R.string.cmd_start), text(activity, R.id.cmd_start_end));
		assertTrue("the spinner is free", projects.isEnabled());

		// A record of a few seconds on the default project takes the rule for all projects.
		projects.setSelection(0);
		TestSupport.idle();
		// Start and end with no idle in between make a record of about zero seconds. That lies in
		// the all-projects range 0..21600, giving 900. Project 1's own 600 s rule begins only at 6
		// h.
		activity.findViewById(R.id.cmd_start_end).performClick();
		activity.findViewById(R.id.cmd_start_end).performClick();
		TestSupport.idle();
		rows = records();
		rows.moveToLast();
		assertEquals(1, rows.getLong(1));
		assertEquals(900, rows.getInt(5));
		assertEquals(2, rows.getCount());
		rows.close();
	}

	@Test
	public void startWithAnOpenRecordResumesItAndTheLastProjectIsRestored() {
		long second = addProject("Second", 1);
		long third = addProject("Third", 1);
		long retired = addProject("Retired", 0);
		// Two hours ago on a whole minute, so the shown date and time match the stored value
		// exactly.
		Date start = new Date(System.currentTimeMillis() / 60000 * 60000 - 2 * 3600000L);
		// A record without end time on "Third", while the stored last selection points at
		// "Second".
		addRecord(third, DbHelper.DB_DATETIME_FROMAT.format(start));
		prefs().edit().putLong(LAST_SELECTED, second).commit();

		// Kept as a controller so this instance can be paused, stopped and destroyed before the
		// relaunch.
		ActivityController<MainScreenActivity> first = Robolectric.buildActivity(MainScreenActivity.class, launchIntent()).setup();
		TestSupport.idle();
		MainScreenActivity activity = first.get();
		Spinner projects = (Spinner) activity.findViewById(R.id.sel_items);
		assertEquals("the open record's project wins", third, projects.getSelectedItemId());
		assertFalse(projects.isEnabled());
		assertEquals(activity.getString(R.string.cmd_end), text(activity, R.id.cmd_start_end));
		assertEquals(android.text.format.DateFormat.getLongDateFormat(activity).format(start), text(activity, R.id.txt_start_date));
		assertEquals(android.text.format.DateFormat.getTimeFormat(activity).format(start), text(activity, R.id.txt_start_time));
		// addRecord uses time type 1, which the screen names "Work time".
		assertEquals("Work time", text(activity, R.id.txt_time_type));
		// Resuming the open record overwrites the remembered project with the record's project.
		assertEquals(third, prefs().getLong(LAST_SELECTED, -1));

		// Ending the open record frees the spinner. Position 1 is "Second", and selecting it
		// updates the preference at once.
		activity.findViewById(R.id.cmd_start_end).performClick();
		projects.setSelection(1);
		TestSupport.idle();
		assertEquals(second, prefs().getLong(LAST_SELECTED, -1));
		first.pause().stop().destroy();

		MainScreenActivity again = launch();
		Spinner restored = (Spinner) again.findViewById(R.id.sel_items);
		assertEquals(second, restored.getSelectedItemId());
		assertTrue(restored.isEnabled());
		assertEquals(again.getString(R.string.cmd_start), text(again, R.id.cmd_start_end));

		// A last project that was retired since is not offered: the first project stays selected.
		prefs().edit().putLong(LAST_SELECTED, retired).commit();
		// The retired project is not in the spinner, so the remembered id can't be selected and
		// the first entry, id 1, stays selected.
		assertEquals(1, ((Spinner) launch().findViewById(R.id.sel_items)).getSelectedItemId());
	}

	@Test
	public void changeLogOncePerVersionAndLanguageChangeClearsReportSql() {
		MainScreenActivity activity = launch();
		Dialog changeLog = ShadowDialog.getLatestDialog();
		assertTrue(changeLog.isShowing());
		assertEquals("file:///android_asset/" + activity.getString(R.string.path_assets_changelog),
				shadowOf((WebView) changeLog.findViewById(R.id.help_content)).getLastLoadedUrl());
		// Showing the change log records the current build version, which suppresses it on later
		// starts of the same build.
		assertEquals(PreferenceHolder.getInstance(app).getCurrentBuildVersion(), prefs().getInt(PreferenceHolder.LAST_OPEN_VERSION, -1));
		changeLog.dismiss();

		// Fills rt_sql of every report row; a count above zero proves there is cached SQL that a
		// language change could clear.
		assertTrue(setReportSql("SELECT 1") > 0);
		launch();
		// The latest dialog is still the dismissed one, so the second launch opened none.
		assertSame("no change log for the same version", changeLog, ShadowDialog.getLatestDialog());
		assertEquals("same language keeps the SQL", 0, countReportSql(true));

		// A different default locale makes the next launch clear every report's cached SQL. After
		// that the holder treats the new language as the current one.
		Locale.setDefault(Locale.GERMANY);
		launch();
		assertEquals(0, countReportSql(false));
		assertTrue(PreferenceHolder.getInstance(app).isSameLanguage());
	}

	@Test
	public void menuOpensEveryScreenAndTheHelpOfTheScreen() {
		MainScreenActivity activity = launch();
		// Parallel arrays: each menu item at index i must start the screen at the same index.
		int[] items = { R.id.mnu_new_entry, R.id.mnu_entry_list, R.id.mnu_report_list, R.id.mnu_statistics, R.id.mnu_prefs };
		Class<?>[] screens = { RecordEditActivity.class, EntryListActivity.class, ReportResultListActivity.class, StatisticsActivity.class, AppPreferenceActivity.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(activity).clickMenuItem(items[i]));
			Intent next = shadowOf(activity).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// Every menu navigation sets FLAG_ACTIVITY_CLEAR_TOP.
			assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		assertHelp(activity, R.string.path_main_help);
		assertHelp(TestSupport.start(EntryListActivity.class, null), R.string.path_entry_list_help);
		assertHelp(TestSupport.start(ReportResultListActivity.class, null), R.string.path_report_data_list_help);
		StatisticsActivity statistics = TestSupport.start(StatisticsActivity.class, null);
		assertHelp(statistics, R.string.path_statistics_help);

		// The home (up) item of the statistics screen leads back to the main screen.
		assertTrue(shadowOf(statistics).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(statistics).getNextStartedActivity();
		assertEquals(MainScreenActivity.class.getName(), up.getComponent().getClassName());

		// The record editor has no help page: help opens nothing there.
		RecordEditActivity editor = TestSupport.start(RecordEditActivity.class, null);
		// The dialog shown before Help is remembered; if it is still the latest afterwards, Help
		// opened nothing.
		Dialog last = ShadowDialog.getLatestDialog();
		shadowOf(editor).clickMenuItem(R.id.mnu_help);
		assertSame(last, ShadowDialog.getLatestDialog());
	}

	/**
	 * Clicks Help, checks that the newest dialog is showing and that its WebView loaded the
	 * screen's asset page. It then dismisses the dialog so the next check sees a fresh one.
	 */
	private static void assertHelp(Activity screen, int path) {
		assertTrue(shadowOf(screen).clickMenuItem(R.id.mnu_help));
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(help.isShowing());
		assertEquals("file:///android_asset/" + screen.getString(path),
				shadowOf((WebView) help.findViewById(R.id.help_content)).getLastLoadedUrl());
		help.dismiss();
	}

	/**
	 * The project is a Long so null can be stored as pj_id, which the pause test uses as the rule
	 * for all projects.
	 */
	private void addPause(Long project, int start, int end, int duration, int active) {
		ContentValues values = new ContentValues();
		values.put("pj_id", project);
		values.put("pg_start", start);
		values.put("pg_end", end);
		values.put("pg_duartion", duration);
		values.put("pg_active", active);
		app.getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION, values);
	}

	/**
	 * Inserts an open record: time type 1 and no end time.
	 */
	private void addRecord(long project, String start) {
		ContentValues values = new ContentValues();
		values.put("pj_id", project);
		values.put("tt_id", 1);
		values.put("tr_start_time", start);
		app.getContentResolver().insert(RecordsContentProvider.CONTENT_URI_TIME_RECORD, values);
	}

	/**
	 * Updates with no selection, so every report row gets the given SQL; returns the number of
	 * rows changed.
	 */
	private int setReportSql(String sql) {
		SQLiteDatabase db = new ReportingDBHelper(app).getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("rt_sql", sql);
		int reports = db.update("report", values, null, null);
		db.close();
		return reports;
	}

	/**
	 * Turns a ParseException into an AssertionError carrying the bad value, so callers need no
	 * checked exception.
	 */
	private static Date parse(String dbDateTime) {
		try {
			return DbHelper.DB_DATETIME_FROMAT.parse(dbDateTime);
		} catch (java.text.ParseException e) {
			throw new AssertionError(dbDateTime, e);
		}
	}

	/** Counts the reports whose cached SQL is not (missing=true) or is (missing=false) set. */
	private int countReportSql(boolean missing) {
		SQLiteDatabase db = new ReportingDBHelper(app).getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM report WHERE rt_sql IS " + (missing ? "NULL" : "NOT NULL"), null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		db.close();
		return count;
	}

	/**
	 * The provider returns the new row's URI, whose last path segment is the row id.
	 */
	private long addProject(String name, int active) {
		ContentValues values = new ContentValues();
		values.put("pj_name", name);
		values.put("pj_comment", name + " comment");
		values.put("pj_is_active", active);
		return Long.parseLong(app.getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_PROJECT, values).getLastPathSegment());
	}

	/**
	 * Ordered by _id, so moveToFirst and moveToLast give the oldest and newest record; the caller
	 * must close the cursor.
	 */
	private Cursor records() {
		return app.getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD,
				new String[] { "_id", "pj_id", "tt_id", "tr_start_time", "tr_end_time", "tr_pause_duration" }, null, null, "_id");
	}

	/**
	 * The same preferences the activity uses for the last selected project and the last open
	 * version.
	 */
	private SharedPreferences prefs() {
		return AppPreferenceActivity.getAppPreferences(app);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private Intent launchIntent() {
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	/**
	 * Starts with the package's launcher intent, unlike the first test, which passes null.
	 */
	private MainScreenActivity launch() {
		return TestSupport.start(MainScreenActivity.class, launchIntent());
	}
}
