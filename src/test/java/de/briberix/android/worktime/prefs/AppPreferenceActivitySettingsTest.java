/*
 * Drives the settings screen through Robolectric the way a user would: it opens the screen from
 * the main screen's menu, taps list entries by key or title, and presses dialog buttons. It then
 * checks preferences, records in the content provider, files under external storage, started
 * intents and toasts. Work that finishes only after a tap is awaited with waitFor, which idles the
 * main looper up to 200 times until a condition holds, most often the text of the latest toast.
 * Before each test, setUp mounts external storage and calls TestSupport.forgetPreferenceHolder. DB
 * export files are checked against a Cipher built by reflection from the activity's private key,
 * IV and algorithm fields.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.ui.MainScreenActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The settings screen as a user reaches it from the main menu, and each of its actions. */
@RunWith(RobolectricTestRunner.class)
public class AppPreferenceActivitySettingsTest {

	private Application app;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Mounted storage is the starting state for every test;
		// exportEntriesAreDisabledWithoutStorage switches it to unmounted before it opens the
		// screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestSupport.forgetPreferenceHolder();
	}

	@Test
	public void screenFromMenuShowsEveryPreferenceExportPathAndDurationFormats() {
		AppPreferenceActivity activity = openSettings();
		// findPreference gives null for a missing key, and the key then names the failing
		// assertion.
		for (String key : new String[] {"project_list", "time_type_list", "time_grad", "worktime_type", "reports",
				"duration_format", "str_export_path", "export_db", "import_db", "import_csv", "bool_clear_db",
				"bool_clear_prefs", "bool_regenerate_reports", "app_changelog", "app_info", "app_feedback"})
			assertNotNull(key, activity.findPreference(key));

		// one export directory for the DB export and the CSV import, shown in the summary
		assertEquals("export/briberix", prefs().getString("str_export_path", null));
		// The default path reads the same through the raw preferences and through
		// PreferenceHolder.
		assertEquals("export/briberix", PreferenceHolder.getInstance(app).getExportPath());
		assertEquals("Directory on the storage card: export/briberix",
				activity.findPreference("str_export_path").getSummary().toString());

		// the user types another directory: stored, and the summary follows
		tap(activity, "str_export_path");
		// Tapping an EditTextPreference opens its dialog; the text is set in the preference's own
		// EditText, and the positive button stores it.
		AlertDialog pathDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditTextPreference) activity.findPreference("str_export_path")).getEditText().setText("export/mine");
		click(pathDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("export/mine", PreferenceHolder.getInstance(app).getExportPath());
		// The summary is the pref_desc_export_path text followed by the path, so "export/mine" is
		// appended to it.
		assertEquals(activity.getString(R.string.pref_desc_export_path) + "export/mine",
				activity.findPreference("str_export_path").getSummary().toString());

		// every duration format value is a FormatTypeEnum name; picking one is what the holder reads
		ListPreference format = (ListPreference) activity.findPreference("duration_format");
		assertEquals(FormatTypeEnum.DayHourMiunuteTimeSpan, PreferenceHolder.getInstance(app).getDurationFormatEnum());
		assertEquals(3, format.getEntryValues().length);
		assertEquals(format.getEntryValues().length, format.getEntries().length);
		tap(activity, "duration_format");
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(3, choices.getAdapter().getCount());
		// The list dialog shows the entries in order, so item 1 is the hour:minute label.
		assertEquals(activity.getString(R.string.fmt_hour_minute), choices.getAdapter().getItem(1).toString());
		// With 3 values the loop picks index 2 and then index 1, reopening the dialog for each
		// pick, because a pick closes the list.
		for (int i = format.getEntryValues().length - 1; i >= 1; i--) {
			tap(activity, "duration_format");
			shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(i);
			TestSupport.idle();
			assertEquals(FormatTypeEnum.valueOf(format.getEntryValues()[i].toString()),
					PreferenceHolder.getInstance(app).getDurationFormatEnum());
		}
	}

	@Test
	public void exportEntriesAreDisabledWithoutStorage() {
		// Unmounted before the screen is built, so the storage entries are found disabled as soon
		// as it opens.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		AppPreferenceActivity activity = openSettings();
		for (String key : new String[] {"str_export_path", "export_db", "import_db", "import_csv"}) {
			assertFalse(key, activity.findPreference(key).isEnabled());
			assertEquals(activity.getString(R.string.pref_export_no_sd), activity.findPreference(key).getSummary().toString());
		}
		// Clearing the database does not depend on storage, so its entry stays enabled.
		assertTrue(activity.findPreference("bool_clear_db").isEnabled());
	}

	@Test
	public void clearDbDeletesAllRecordsOnlyAfterYes() {
		addRecord("2013-05-02T08:00", "2013-05-02T16:00", 1800);
		addRecord("2013-05-03T09:00", "2013-05-03T10:00", 0);
		AppPreferenceActivity activity = openSettings();

		tap(activity, "bool_clear_db");
		// The negative button leaves both records in place.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, recordCount());

		tap(activity, "bool_clear_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, recordCount());
		// Once the records are cleared, the clear entry is disabled.
		assertFalse(activity.findPreference("bool_clear_db").isEnabled());
	}

	@Test
	public void clearPreferencesEmptiesThemAndExportKeepsOneDirectory() throws Exception {
		AppPreferenceActivity activity = openSettings();
		// Stores a value so that the preferences are not empty before the clear.
		PreferenceHolder.getInstance(app).setStatisticReportId(2, 7);
		assertFalse(prefs().getAll().isEmpty());

		tap(activity, "bool_clear_prefs");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The negative button keeps the stored value 7.
		assertEquals(7, PreferenceHolder.getInstance(app).getStatisticReportId(2));

		tap(activity, "bool_clear_prefs");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The message lists whatever keys are left if the clear misses some.
		assertTrue(prefs().getAll().toString(), prefs().getAll().isEmpty());
		// With the key gone, the holder falls back to -1.
		assertEquals(-1, PreferenceHolder.getInstance(app).getStatisticReportId(2));

		// with nothing stored, the DB export goes where the CSV import looks
		tap(activity, "export_db");
		waitForToast(R.string.pref_db_export_successful);
		// Even with no stored path, the export lands in the default "export/briberix" directory,
		// which is also what the holder reports.
		assertEquals(1, exportDir().listFiles().length);
		assertEquals(new File(Environment.getExternalStorageDirectory(), PreferenceHolder.getInstance(app).getExportPath()),
				exportDir());
	}

	@Test
	public void regenerateReportsClearsCachedSqlAndToasts() {
		AppPreferenceActivity activity = openSettings();
		SQLiteDatabase reporting = new ReportingDBHelper(app).getWritableDatabase();
		ContentValues sql = new ContentValues();
		sql.put("rt_sql", "SELECT 1");
		// At least two reports get SQL, so that clearing it shows in the count below.
		assertTrue(reporting.update("report", sql, null, null) >= 2);

		tap(activity, "bool_regenerate_reports");
		assertEquals(activity.getString(R.string.pref_toast_success_regeneration), ShadowToast.getTextOfLatestToast());
		reporting = new ReportingDBHelper(app).getReadableDatabase();
		Cursor c = reporting.rawQuery("SELECT count(*), count(rt_sql) FROM report", null);
		c.moveToFirst();
		assertTrue(c.getInt(0) >= 2);
		// count(rt_sql) counts only non-null values, so 0 means every report's SQL was cleared.
		assertEquals(0, c.getInt(1));
		c.close();
	}

	@Test
	public void exportAndImportDbRoundTripBringsBackRecords() throws Exception {
		AppPreferenceActivity activity = openSettings();
		addRecord("2013-05-02T08:00", "2013-05-02T16:00", 1800);
		addRecord("2013-05-03T09:00", "2013-05-03T12:30", 0);

		tap(activity, "export_db");
		waitForToast(R.string.pref_db_export_successful);
		File[] exported = exportDir().listFiles();
		assertEquals(1, exported.length);
		// The export name is 14 digits followed by "_worktimedb.db".
		assertTrue(exported[0].getName(), exported[0].getName().matches("\\d{14}_worktimedb\\.db"));
		byte[] plain = Files.readAllBytes(app.getDatabasePath("worktimedb.db").toPath());
		// The export is the whole database file, encrypted; decrypting it gives back the same
		// bytes.
		assertArrayEquals(plain, cipher(Cipher.DECRYPT_MODE).doFinal(Files.readAllBytes(exported[0].toPath())));

		tap(activity, "bool_clear_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, recordCount());

		// The import reads "import_db.db" from the export directory, so the exported file is
		// renamed to that name.
		assertTrue(exported[0].renameTo(new File(exportDir(), "import_db.db")));
		tap(activity, "import_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.pref_db_import_successful);
		assertEquals(2, recordCount());
	}

	@Test
	public void importDbUpgradesAnOlderVersionAndFailsWithoutFile() throws Exception {
		AppPreferenceActivity activity = openSettings();
		// With no import file present, confirming the import only shows the failure toast.
		tap(activity, "import_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.pref_db_import_failed);

		// an encrypted copy of a version 11 database with one record
		addRecord("2013-05-02T08:00", "2013-05-02T16:00", 0);
		File old = new File(app.getCacheDir(), "old.db");
		// The copy is taken after the first record, so it holds exactly one record; only the copy
		// is stamped as version 11.
		Files.copy(app.getDatabasePath("worktimedb.db").toPath(), old.toPath());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(old.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.setVersion(11);
		db.close();
		exportDir().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(exportDir(), "import_db.db"));
		out.write(cipher(Cipher.ENCRYPT_MODE).doFinal(Files.readAllBytes(old.toPath())));
		out.close();
		// A second record in the live database makes a count of 1 after the import show that the
		// import replaced the live data.
		addRecord("2013-05-03T08:00", "2013-05-03T16:00", 0);

		tap(activity, "import_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.pref_db_import_successful);
		// the app's own opening upgraded it (the upgrade writes this backup first)
		assertTrue(new File(exportDir(), "UpdateBackup_V11_worktimedb.db").exists());
		// After the import the database has been opened at version 13.
		assertEquals(13, new DbHelper(app).getReadableDatabase().getVersion());
		assertEquals(1, recordCount());

		// a file that does not decrypt leaves the database as it was
		Files.write(new File(exportDir(), "import_db.db").toPath(), new byte[100]);
		tap(activity, "import_db");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.pref_db_import_failed);
		assertEquals(1, recordCount());
	}

	@Test
	public void importCsvAddsRecordsWithCountAndCancelsWithoutFile() throws Exception {
		AppPreferenceActivity activity = openSettings();
		tap(activity, "import_csv");
		// With no "import.csv" present, the import ends with the cancel toast and adds nothing.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(R.string.msg_import_canceled);
		assertEquals(0, recordCount());

		exportDir().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(exportDir(), "import.csv"));
		// The header row is skipped. Row "x" has no numeric id and is not imported. The quoted
		// comment keeps its comma. Row 2 has an empty end. Row 3 has pause and type values padded
		// with spaces.
		out.write(("id,start,end,duration,pause,type,a,b,c,comment\n"
				+ "1,2013-05-02T08:00,2013-05-02T16:30,8:30,30,0,x,x,x,\"Office, day one\"\n"
				+ "2,2013-05-03T09:00,,0,,1,x,x,x\n"
				+ "x,2013-05-04T09:00,2013-05-04T10:00,1,0,0,x,x,x,not a record\n"
				+ "3,2013-05-05T07:00,2013-05-05T15:00,8,\" 45 \",\" 2\",x,x,x,\n").getBytes("UTF-8"));
		out.close();

		tap(activity, "import_csv");
		// Cancelling first and then confirming imports the file once; the count of 3 below shows
		// the negative button imported nothing.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		tap(activity, "import_csv");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		waitForToast(String.format(activity.getString(R.string.msg_import_successful), 3));
		// The progress dialog is closed once the import is done.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		Cursor c = app.getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD, null, null, null, "tr_start_time");
		assertEquals(3, c.getCount());
		// Traced from the CSV: pauses of 30 and " 45 " are stored as 1800 and 2700, an empty pause
		// as 0, and types 0, 1 and " 2" as tt_id 1, 5 and 4.
		String[][] expected = {{"2013-05-02T08:00", "2013-05-02T16:30", "1800", "1", "Office, day one"},
				{"2013-05-03T09:00", null, "0", "5", null}, {"2013-05-05T07:00", "2013-05-05T15:00", "2700", "4", null}};
		for (String[] row : expected) {
			c.moveToNext();
			assertArrayEquals(row, new String[] {c.getString(c.getColumnIndex("tr_start_time")), c.getString(c.getColumnIndex("tr_end_time")),
					c.getString(c.getColumnIndex("tr_pause_duration")), c.getString(c.getColumnIndex("tt_id")), c.getString(c.getColumnIndex("tr_comment"))});
			// Each imported record is stored with project 1.
			assertEquals(1, c.getInt(c.getColumnIndex("pj_id")));
		}
		c.close();
	}

	@Test
	public void importCsvCanceledWhileReadingKeepsNoRecord() throws Exception {
		AppPreferenceActivity activity = openSettings();
		exportDir().mkdirs();
		// a pipe as the import file: the import reads what is written so far, then waits
		File pipe = new File(exportDir(), "import.csv");
		// mkfifo's exit status must be 0, so the named pipe exists before the import opens it.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
		tap(activity, "import_csv");
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Opening a named pipe for writing blocks until a reader opens it, so this open must come
		// after the positive click has started the import.
		FileOutputStream out = new FileOutputStream(pipe);
		try {
			out.write("id,start,end,duration,pause,type,a,b,c\n1,2013-05-02T08:00,2013-05-02T16:30,8:30,30,0,x,x,x\n".getBytes("UTF-8"));
			out.flush();
			// Polls every 50 ms, at most 100 times, and stops once the import has been seen
			// blocked in a read on three checks in a row; any check that sees no block resets the
			// run to 0.
			for (int waiting = 0, i = 0; waiting < 3 && i < 100; i++) {
				Thread.sleep(50);
				waiting = importWaitsForInput() ? waiting + 1 : 0;
			}
			((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			// the click's message runs now, so the import is cancelled before the next row comes
			TestSupport.idle();
			// The next row unblocks the waiting read; with the import already cancelled, neither
			// row is stored.
			out.write("2,2013-05-03T09:00,2013-05-03T12:00,3:00,0,0,x,x,x\n".getBytes("UTF-8"));
		} finally {
			// Closing in finally gives the reader end of file even when a step above fails, so the
			// import thread never stays blocked.
			out.close();
		}
		waitForToast(R.string.msg_import_canceled);
		assertEquals(0, recordCount());
	}

	/** Whether the import's thread is blocked reading the file, after the rows it had. */
	private static boolean importWaitsForInput() {
		// A thread counts as waiting when its top frame is a method whose name starts with "read"
		// and some frame of its stack is in importFromCSV.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			if (stack.length > 0 && stack[0].getMethodName().startsWith("read") && java.util.Arrays.toString(stack).contains("importFromCSV"))
				return true;
		return false;
	}

	@Test
	public void feedbackNeedsMessageAndSendsMailAndAcraReport() throws Exception {
		// ACRA keeps the application of the first test of this JVM: start it again for this one
		Field acraApp = org.acra.ACRA.class.getDeclaredField("mApplication");
		// Clearing the static field lets app.onCreate start ACRA again for this test's
		// application.
		acraApp.setAccessible(true);
		acraApp.set(null, null);
		app.onCreate();
		AppPreferenceActivity activity = openSettings();
		tap(activity, "app_feedback");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Spinner category = (Spinner) dialog.findViewById(R.id.selType);
		// The category spinner offers four choices.
		assertEquals(4, category.getAdapter().getCount());
		// Sending with an empty message only shows a toast and starts no activity.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.fb_message_mandatory_message), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(activity, "app_feedback");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.selType)).setSelection(2);
		((EditText) dialog.findViewById(R.id.txtMessage)).setText("Please add a weekly export");
		// The subject is "Feedback Work Time [", then the label of the chosen category, then "]";
		// selection 2 gives "Idea".
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("Feedback Work Time [Idea]", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Please add a weekly export", mail.getStringExtra(Intent.EXTRA_TEXT));
		TestSupport.idle();
		// With the hardware box unchecked, no second intent follows the mail.
		assertNull(shadowOf(app).getNextStartedActivity());

		tap(activity, "app_feedback");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) dialog.findViewById(R.id.selType)).setSelection(1);
		((EditText) dialog.findViewById(R.id.txtMessage)).setText("The list crashes");
		((CheckBox) dialog.findViewById(R.id.chkWithHardware)).setChecked(true);
		// With the hardware box checked, the ACRA report is sent as well as the mail.
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		// the mail, and ACRA's report handed to its mail sender on ACRA's own thread
		final java.util.List<Intent> sent = new java.util.ArrayList<Intent>();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Each poll drains every started intent, since the mail and the report can both
				// arrive before the check.
				for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; )
					sent.add(next);
				return sent.size() >= 2;
			}
		});
		assertEquals(2, sent.size());
		// The two intents can come in either order, so the report is moved to index 0.
		if (sent.get(0).getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Feedback"))
			Collections.reverse(sent);
		assertEquals("Feedback Work Time [Bug report]", sent.get(1).getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("The list crashes", sent.get(1).getStringExtra(Intent.EXTRA_TEXT));
		Intent report = sent.get(0);
		assertEquals(Intent.ACTION_SEND, report.getAction());
		// The report goes to a single fixed recipient.
		assertArrayEquals(new String[] {"feedback@app.example"}, report.getStringArrayExtra(Intent.EXTRA_EMAIL));
		String body = report.getStringExtra(Intent.EXTRA_TEXT);
		// The report body carries the category and the message as "key = value" lines.
		assertTrue(body, body.contains("Category = Bug report") && body.contains("FeedbackMessage = The list crashes"));
	}

	@Test
	public void infoChangeLogAndPlannedPagesOpen() {
		AppPreferenceActivity activity = openSettings();

		AppInfoActivity info = startFrom(activity, "app_info", AppInfoActivity.class);
		assertEquals("1.0", ((TextView) info.findViewById(R.id.ai_version)).getText().toString());
		assertEquals("1", ((TextView) info.findViewById(R.id.ai_build)).getText().toString());
		// The database version shown matches the 13 that the DB import test checks.
		assertEquals("13", ((TextView) info.findViewById(R.id.ai_db_version)).getText().toString());
		assertEquals(String.valueOf(new ReportingDBHelper(app).getReadableDatabase().getVersion()),
				((TextView) info.findViewById(R.id.ai_reporting_version)).getText().toString());

		ChangelogActivity changeLog = startFrom(activity, "app_changelog", ChangelogActivity.class);
		assertEquals("file:///android_asset/changelog.html",
				shadowOf((android.webkit.WebView) changeLog.findViewById(R.id.changelog_content)).getLastLoadedUrl());

		// The planned entry is found by its title rather than by a key.
		PlanedActivity planed = startFrom(activity, activity.getString(R.string.pref_title_planed), PlanedActivity.class);
		assertEquals("file:///android_asset/planed.html",
				shadowOf((android.webkit.WebView) planed.findViewById(R.id.planed_content)).getLastLoadedUrl());
	}

	@Test
	public void dataEntriesOpenTheirScreens() {
		AppPreferenceActivity activity = openSettings();
		// Each row pairs a key or title with the screen it must start; the wizard entry is matched
		// by its title.
		Object[][] entries = {{"project_list", ProjectListActivity.class}, {"time_type_list", TimeTypeListActivity.class},
				{"time_grad", PauseGraduationListActivity.class}, {"worktime_type", WorkTimeDefinitionListActivity.class},
				{"reports", ReportListActivity.class},
				{activity.getString(R.string.pref_title_full_report_wizard), FullReportWizardActivity.class}};
		for (Object[] entry : entries) {
			tap(activity, (String) entry[0]);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), started.getComponent().getClassName());
		}
		// No tap started more than one activity.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	// --- steps of a user

	private static AppPreferenceActivity openSettings() {
		// The settings screen is opened the way a user would open it: through the main screen's
		// prefs menu item and the intent that item starts.
		MainScreenActivity main = TestSupport.start(MainScreenActivity.class, null);
		assertTrue(shadowOf(main).clickMenuItem(R.id.mnu_prefs));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AppPreferenceActivity.class.getName(), intent.getComponent().getClassName());
		return TestSupport.start(AppPreferenceActivity.class, intent);
	}

	/** Taps the entry of the screen's list that has this key or title. */
	private static void tap(AppPreferenceActivity activity, String keyOrTitle) {
		ListView list = activity.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
				shadowOf(list).performItemClick(i);
				TestSupport.idle();
				return;
			}
		}
		fail("no entry " + keyOrTitle);
	}

	/**
	 * Taps the entry, checks that the started intent targets the screen class, and then starts
	 * that screen with the same intent.
	 */
	private static <T extends android.app.Activity> T startFrom(AppPreferenceActivity activity, String keyOrTitle, Class<T> screen) {
		tap(activity, keyOrTitle);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return TestSupport.start(screen, started);
	}

	private static void click(AlertDialog dialog, int button) {
		// Fails at once if the dialog is not showing, so a button is never pressed on a dialog
		// that did not open.
		assertTrue(dialog.isShowing());
		dialog.getButton(button).performClick();
		TestSupport.idle();
	}

	private void waitForToast(int text) {
		waitForToast(app.getString(text));
	}

	private static void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/**
	 * Idles the looper up to 200 times until the condition holds, then asserts it one last time.
	 * Exceptions thrown by the condition are rethrown as AssertionError.
	 */
	private static void waitFor(Callable<Boolean> done) {
		try {
			for (int i = 0; i < 200 && !done.call(); i++) {
				TestSupport.idle();
			}
			assertTrue("timed out", done.call());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// --- what the app stored

	private android.content.SharedPreferences prefs() {
		return AppPreferenceActivity.getAppPreferences(app);
	}

	private File exportDir() {
		// The default path is hard-coded here, so the tests find the files even after the
		// preferences are cleared.
		return new File(Environment.getExternalStorageDirectory(), "export/briberix");
	}

	/**
	 * Each record is inserted through the content provider with project 1 and type 1, and the
	 * insert must return a URI.
	 */
	private void addRecord(String start, String end, int pause) {
		ContentValues v = new ContentValues();
		v.put("pj_id", 1);
		v.put("tt_id", 1);
		v.put("tr_start_time", start);
		v.put("tr_end_time", end);
		v.put("tr_pause_duration", pause);
		assertNotNull(app.getContentResolver().insert(RecordsContentProvider.CONTENT_URI_TIME_RECORD, v));
	}

	private int recordCount() {
		Cursor c = app.getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD, null, null, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The cipher of the activity's DB export, with its own key. */
	private static Cipher cipher(int mode) throws Exception {
		String[] v = new String[3];
		String[] names = {"_KeyPhrase", "_IV", "_Algorithm"};
		for (int i = 0; i < 3; i++) {
			Field f = AppPreferenceActivity.class.getDeclaredField(names[i]);
			f.setAccessible(true);
			v[i] = (String) f.get(null);
		}
		Cipher c = Cipher.getInstance(v[2]);
		c.init(mode, new SecretKeySpec(v[0].getBytes("UTF-8"), v[2]), new IvParameterSpec(v[1].getBytes("UTF-8")));
		return c;
	}
}
