/*
 * Tests the record list screen against rows written straight into the database. Before each test,
 * the preference holder is reset with a duration format, and three projects and three finished
 * records are inserted. The tests start EntryListActivity through Robolectric and poll with await,
 * because its data arrives from loaders on background threads. Project filtering is checked
 * through the spinner and, in the large-land layout, through a project list whose choice survives
 * the activity being recreated. The tests also cover the CSV export (file name, content, no repeat
 * after a restart, cancel on a blocked path) and the row context menu's edit and delete.
 */
package de.briberix.android.worktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.function.Supplier;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.prefs.PreferenceHolder;

/** Issue 4: the record list by project, its context menu and the CSV export. */
@RunWith(RobolectricTestRunner.class)
public class EntryListActivityRecordsTest {
	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** PreferenceHolder keeps the first test's preferences in a static; each test starts with its own. */
	static void freshPreferences(String durationFormat) throws Exception {
		// The holder is cleared before the preference is written, so the next read picks up this
		// test's value. The file name follows the default shared preferences naming of package
		// name plus "_preferences". commit() writes synchronously before any activity starts.
		TestSupport.forgetPreferenceHolder();
		app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString(PreferenceHolder.DURATION_FORMAT, durationFormat).commit();
	}

	/**
	 * Projects 1 "Default project", 2 "Second", 3 "Empty"; finished records 1 (P1), 2 (P2), 3 (P1).
	 */
	static void seed() {
		// Writes through DbHelper directly, bypassing the content providers. The new projects
		// follow the seeded "Default project", so they become ids 2 and 3.
		SQLiteDatabase db = new DbHelper(app()).getWritableDatabase();
		project(db, "Second", "two");
		project(db, "Empty", "none");
		record(db, 1, "2024-05-06T08:00", "2024-05-06T16:30", 1800, "a");
		record(db, 2, "2024-05-07T09:00", "2024-05-07T12:00", 0, "b");
		record(db, 1, "2024-05-08T07:15", "2024-05-08T15:15", 3600, "c");
		db.close();
	}

	/** Record 4 (P1), still running. */
	private static void runningRecord() {
		SQLiteDatabase db = new DbHelper(app()).getWritableDatabase();
		// A null end time makes this record unfinished. The list expects it to stay out of the
		// count of 3.
		record(db, 1, "2024-05-09T07:00", null, 0, "running");
		db.close();
	}

	private static void project(SQLiteDatabase db, String name, String comment) {
		ContentValues v = new ContentValues();
		v.put("pj_name", name);
		v.put("pj_comment", comment);
		db.insertOrThrow("projects", null, v);
	}

	private static void record(SQLiteDatabase db, long project, String start, String end, int pause, String comment) {
		ContentValues v = new ContentValues();
		v.put("pj_id", project);
		// Every record uses time type 1, which the list and export show as "Work time".
		v.put("tt_id", 1);
		v.put("tr_start_time", start);
		v.put("tr_end_time", end);
		// Pause is in seconds: 1800 is shown as 0:30 and 3600 as 1:00.
		v.put("tr_pause_duration", pause);
		v.put("tr_comment", comment);
		db.insertOrThrow("time_record", null, v);
	}

	/** Short date and time as the device shows them, e.g. "5/6/24|8:00 AM". */
	static String shown(String dbDateTime) throws Exception {
		// Parses in the default time zone and formats with the device's short date and time
		// formats. The "|" between them matches two adjacent row fields.
		java.util.Date d = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").parse(dbDateTime);
		return android.text.format.DateFormat.getDateFormat(app()).format(d) + "|" + android.text.format.DateFormat.getTimeFormat(app()).format(d);
	}

	/** The eight texts of a list row, joined with "|". */
	static String row(Activity activity, int position) {
		// getChildAt counts laid-out children rather than adapter positions. With three rows, both
		// are the same.
		View row = ((ListView) activity.findViewById(R.id.frag_entry_list).findViewById(android.R.id.list)).getChildAt(position);
		// Order: start date, start time, end date, end time, project, time type, duration, pause.
		// For example, 08:00 to 16:30 shows duration 8:30 beside pause 0:30.
		int[] ids = { R.id.text_1x1, R.id.text_1x2, R.id.text_2x1, R.id.text_2x2, R.id.text_3x1, R.id.text_3x2, R.id.text_4x1, R.id.text_4x2 };
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(b.length() > 0 ? "|" : "").append(((TextView) row.findViewById(id)).getText());
		return b.toString();
	}

	/** Loaders run on background threads: idles until the value is the expected one (bounded), then compares. */
	static void await(String expected, Supplier<String> actual) {
		// Polls at most 40 idle rounds. The final assertEquals reports the last value if the
		// expected one never came.
		for (int i = 0; i < 40 && !expected.equals(actual.get()); i++)
			TestSupport.idle();
		assertEquals(expected, actual.get());
	}

	static int records(String where) {
		// A null projection and selection-only query: only the row count is used.
		Cursor c = app().getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static String count(Activity activity) {
		return ((TextView) activity.findViewById(R.id.lbl_count_value)).getText().toString();
	}

	static void chooseProject(Activity activity, int position) {
		((Spinner) activity.findViewById(R.id.frag_project_spinner_select).findViewById(R.id.sel_items)).setSelection(position);
		TestSupport.idle();
	}

	private static View visible(Activity activity, int id) {
		View v = activity.findViewById(R.id.frag_entry_list).findViewById(id);
		assertEquals(View.VISIBLE, v.getVisibility());
		return v;
	}

	/** Export runs on background threads: idles until its toast shows (bounded). */
	private static String awaitToast() {
		// Bounded to 20 idle rounds, and it returns null if no toast appeared.
		for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast() == null; i++)
			TestSupport.idle();
		return ShadowToast.getTextOfLatestToast();
	}

	private static File exportDir() {
		return new File(Environment.getExternalStorageDirectory(), "export/briberix");
	}

	@Before
	public void setUp() throws Exception {
		freshPreferences("HourMinuteTimeSpan");
		seed();
	}

	@Test
	public void listShowsFinishedRecordsOfChosenProjectNewestFirst() throws Exception {
		MainScreenActivity main = TestSupport.start(MainScreenActivity.class, null);
		shadowOf(main).clickMenuItem(R.id.mnu_entry_list);
		// Inserted after the menu click but before the list starts, so the list's first load
		// already contains the running record.
		runningRecord();
		EntryListActivity list = TestSupport.start(EntryListActivity.class, shadowOf(main).getNextStartedActivity());

		await("3", () -> count(list));
		assertEquals(shown("2024-05-08T07:15") + "|" + shown("2024-05-08T15:15") + "|Default project|Work time|8:00|1:00", row(list, 0));
		assertEquals(shown("2024-05-07T09:00") + "|" + shown("2024-05-07T12:00") + "|Second|Work time|3:00|0:00", row(list, 1));
		assertEquals(shown("2024-05-06T08:00") + "|" + shown("2024-05-06T16:30") + "|Default project|Work time|8:30|0:30", row(list, 2));

		chooseProject(list, 2);
		await("1", () -> count(list));
		// Position 2 picks project "Second", which owns only record 2.
		assertTrue(row(list, 0).contains("|Second|"));

		chooseProject(list, 3);
		await("0", () -> count(list));
		// An empty project shows the no-data view and hides the list.
		visible(list, R.id.no_data);
		assertEquals(View.GONE, list.findViewById(android.R.id.list).getVisibility());
	}

	@Test
	@Config(qualifiers = "large-land")
	public void largeLandProjectListFiltersAndRestoresTheChosenProject() throws Exception {
		ActivityController<EntryListActivity> first = Robolectric.buildActivity(EntryListActivity.class, new Intent(app(), EntryListActivity.class)).setup();
		await("3", () -> count(first.get()));

		ListView projects = (ListView) first.get().findViewById(R.id.frag_project_list_select).findViewById(android.R.id.list);
		assertEquals(4, projects.getCount());
		shadowOf(projects).performItemClick(2);
		await("1", () -> count(first.get()));
		assertTrue(row(first.get(), 0).contains("|Second|"));
		// The first instance is fully destroyed. The second instance then starts with the filter
		// on "Second", showing that the chosen project is restored.
		first.pause().stop().destroy();

		EntryListActivity again = TestSupport.start(EntryListActivity.class, new Intent(app(), EntryListActivity.class));
		await("1", () -> count(again));
		assertTrue(row(again, 0).contains("|Second|"));
	}

	@Test
	public void exportWritesCsvOfChosenProjectOnceOnly() throws Exception {
		ActivityController<EntryListActivity> controller = Robolectric.buildActivity(EntryListActivity.class, new Intent(app(), EntryListActivity.class)).setup();
		EntryListActivity list = controller.get();
		await("3", () -> count(list));
		chooseProject(list, 1);
		await("2", () -> count(list));

		shadowOf(list).clickMenuItem(R.id.mnu_export);
		// Only project 1's two finished records are exported, and the toast reports the row count.
		assertEquals("2 rows exported.", awaitToast());
		String[] files = exportDir().list();
		assertEquals(1, files.length);
		// The file name is "records_" followed by 14 digits.
		assertTrue(files[0].matches("records_\\d{14}\\.csv"));
		// Turns shown()'s "date|time" into two quoted CSV fields, so the expected text follows the
		// device's formats.
		String d1 = "\"" + shown("2024-05-06T08:00").replace("|", "\",\"") + "\",\"" + shown("2024-05-06T16:30").replace("|", "\",\"") + "\"";
		String d3 = "\"" + shown("2024-05-08T07:15").replace("|", "\",\"") + "\",\"" + shown("2024-05-08T15:15").replace("|", "\",\"") + "\"";
		// Unlike the list, the export orders records by ascending id. It has no duration column,
		// and the pause is formatted like the list's.
		assertEquals("\"ID\",\"Project\",\"Project comment\",\"Time type\",\"Time type comment\",\"Start date\",\"Start time\",\"End date\",\"End time\",\"Pause\",\"Comment\"\n"
				+ "\"1\",\"Default project\",\"Created at installation\",\"Work time\",\"Normal working time\"," + d1 + ",\"0:30\",\"a\"\n"
				+ "\"3\",\"Default project\",\"Created at installation\",\"Work time\",\"Normal working time\"," + d3 + ",\"1:00\",\"c\"\n",
				new String(Files.readAllBytes(new File(exportDir(), files[0]).toPath()), "UTF-8"));

		// A record changes while the list is in the background: coming back must not export again.
		ShadowToast.reset();
		// The toast is reset first, so any toast after the restart would be a new one.
		controller.pause().stop();
		ContentValues changed = new ContentValues();
		changed.put("tr_comment", "later");
		// Changes record 3 through the provider while the activity is stopped, so the list's data
		// changes before it comes back.
		app().getContentResolver().update(RecordsContentProvider.CONTENT_URI_TIME_RECORD, changed, "_id=?", new String[] { "3" });
		controller.restart().resume();
		for (int i = 0; i < 4; i++)
			TestSupport.idle();
		// Still one file and no toast: returning to the activity did not export again.
		assertEquals(1, exportDir().list().length);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportToAPathThatCannotBeCreatedIsCanceled() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		// A plain file named "blocked" sits where the export directory "blocked/export" would have
		// to be created.
		assertTrue(new File(ext, "blocked").createNewFile());
		app().getSharedPreferences(app().getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
				.putString(PreferenceHolder.EXPORT_PATH, "blocked/export").commit();
		EntryListActivity list = TestSupport.start(EntryListActivity.class, new Intent(app(), EntryListActivity.class));

		shadowOf(list).clickMenuItem(R.id.mnu_export);
		assertEquals("Export canceled.", awaitToast());
		// The canceled export leaves the blocking file in place as a file.
		assertTrue(new File(ext, "blocked").isFile());
	}

	@Test
	public void contextMenuEditsAndDeletesTheRecordOfTheRow() throws Exception {
		EntryListActivity list = TestSupport.start(EntryListActivity.class, new Intent(app(), EntryListActivity.class));
		await("3", () -> count(list));
		ListView rows = (ListView) list.findViewById(android.R.id.list);

		// Child 0 is record 3, the newest. Menu item 0 is "Edit".
		rows.getChildAt(0).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Edit", menu.getListView().getItemAtPosition(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		TestSupport.idle();
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(RecordEditActivity.class.getName(), edit.getComponent().getClassName());
		// The edit intent carries the record id of the long-clicked row.
		assertEquals(3L, edit.getLongExtra("id", 0));

		// Child 1 is record 2. Menu item 1 is "Delete".
		rows.getChildAt(1).performLongClick();
		menu = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete", menu.getListView().getItemAtPosition(1).toString());
		shadowOf(menu.getListView()).performItemClick(1);
		TestSupport.idle();
		assertEquals(0, records("_id=2"));
		// Only record 2 is gone. Records 1 and 3 remain.
		assertEquals(2, records(null));
		await("2", () -> count(list));
		// After the reload, row 1 is record 1 of project 1.
		assertTrue(row(list, 1).contains("|Default project|"));
	}
}
