/*
 * Drives the full report designer with Robolectric: it is reached from the settings list, its
 * pages are walked with the shared Next and Previous buttons, and the button captions show which
 * page is open. A report is either new or inserted beforehand through the report content provider
 * with its select rows, and the wizard then loads it from the "id" extra. The wizard's loaders run
 * on background threads, so every check on loaded data first polls with waitUntil, and every click
 * idles the main looper. The reporting database must exist before each test, which the @Before
 * method ensures.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.ui.fragment.ReportWizardSelectFragment;

@RunWith(RobolectricTestRunner.class)
public class FullReportWizardActivityTest {
	/**
	 * Application context used for the content resolver inserts and the database helpers in every
	 * test.
	 */
	private final Context _App = RuntimeEnvironment.getApplication();

	@Before
	public void createReportingDb() {
		// The main screen creates the reporting database on the first start, before any settings
		// screen can be reached.
		new ReportingDBHelper(_App).getWritableDatabase().close();
	}

	@Test
	public void designerOpensFromSettingsForNewReportAndCancels() {
		AppPreferenceActivity settings = TestSupport.start(AppPreferenceActivity.class, null);
		ListView prefs = settings.getListView();
		// Scans the settings adapter for the preference whose title equals the wizard's title
		// string and clicks it; if nothing matches, no activity is started and the check below
		// fails.
		for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
			Object item = prefs.getAdapter().getItem(i);
			if (item instanceof Preference && settings.getString(R.string.pref_title_full_report_wizard)
					.equals(String.valueOf(((Preference) item).getTitle())))
				shadowOf(prefs).performItemClick(i);
		}
		// The click only records the intent, so the wizard is started from that same intent and
		// gets the extras the settings screen put in.
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(FullReportWizardActivity.class.getName(), started.getComponent().getClassName());

		FullReportWizardActivity wizard = TestSupport.start(FullReportWizardActivity.class, started);
		// Cancel on the left and Next on the right mark the first page; a new report starts with
		// type "List" and an empty name.
		assertButtons(wizard, R.string.cmd_cancel, R.string.rpz_cmd_next);
		assertEquals("List", selectedType(wizard));
		assertEquals("", ((EditText) wizard.findViewById(R.id.report_name)).getText().toString());

		// Next with nothing filled in: the select page of a report without columns shows no data.
		click(wizard, R.id.cmd_next);
		assertButtons(wizard, R.string.rpz_cmd_perv, R.string.rpz_cmd_next);
		// The loader fills the select page in the background, so the no-data view and the count
		// are read only after the loading indicator is gone.
		waitUntil(() -> wizard.findViewById(R.id.loading_data).getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.no_data).getVisibility());
		assertEquals("0", ((TextView) wizard.findViewById(R.id.lbl_count_value)).getText().toString());

		// Previous returns to the first page, and on the first page Previous acts as Cancel and
		// finishes the wizard.
		click(wizard, R.id.cmd_previous);
		assertButtons(wizard, R.string.cmd_cancel, R.string.rpz_cmd_next);
		assertEquals("List", selectedType(wizard));
		click(wizard, R.id.cmd_previous);
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void existingReportShowsTypeAndColumnsDeletesColumnAndWalksPages() {
		// The wizard later shows a report with rt_id 2 as "Distinct list"; the provider's returned
		// URI ends in the new row id.
		ContentValues report = new ContentValues();
		report.put("rt_id", 2);
		report.put("rp_name", "Overtime by week");
		report.put("rp_comment", "Distinct weeks");
		Uri uri = _App.getContentResolver().insert(ReportContentProvider.CONTENT_URI_REPORT, report);
		long reportId = Long.parseLong(uri.getLastPathSegment());
		// Three select rows are saved for the report in positions 1 to 3; the second one is kept
		// in week so its database id can be checked after the delete.
		new ReportSelect(_App, reportId, 5, -1, null, 1).saveSelect(reportId);
		ReportSelect week = new ReportSelect(_App, reportId, 7, -1, null, 2);
		week.saveSelect(reportId);
		new ReportSelect(_App, reportId, 11, 4, "Overtime sum", 3).saveSelect(reportId);

		Intent intent = new Intent(_App, FullReportWizardActivity.class).putExtra("id", reportId);
		FullReportWizardActivity wizard = TestSupport.start(FullReportWizardActivity.class, intent);
		assertEquals("Distinct list", selectedType(wizard));
		assertEquals("Overtime by week", ((EditText) wizard.findViewById(R.id.report_name)).getText().toString());

		click(wizard, R.id.cmd_next);
		// columns() puts a bar after each caption, so three columns give three captions, each
		// followed by "|".
		assertEquals("Week year|Week|Overtime|", columns(wizard));
		assertEquals("3", ((TextView) wizard.findViewById(R.id.lbl_count_value)).getText().toString());

		// Delete the week column through the row's context menu.
		ListView list = (ListView) wizard.findViewById(android.R.id.list);
		// Child 1 is the second visible row, the week column; the dialog's item 1 deletes it, as
		// the falling count shows.
		list.showContextMenuForChild(list.getChildAt(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		TextView count = (TextView) wizard.findViewById(R.id.lbl_count_value);
		// The delete reloads the list in the background, so the count is polled until it reads 2.
		waitUntil(() -> "2".equals(count.getText().toString()));
		assertEquals("Week year|Overtime|", columns(wizard));
		assertEquals("2", count.getText().toString());
		// Reads the reporting database directly to confirm that storage changed, not just the
		// list: two select rows remain and none has the week row's id.
		SQLiteDatabase db = new ReportingDBHelper(_App).getReadableDatabase();
		Cursor rows = db.rawQuery("SELECT _id FROM report_select WHERE rp_id =?", new String[] { String.valueOf(reportId) });
		assertEquals(2, rows.getCount());
		while (rows.moveToNext())
			assertFalse(rows.getLong(0) == week.getId());
		rows.close();
		db.close();

		// Where, group, sort and preview only move the page state; the preview offers save.
		for (int i = 0; i < 4; i++)
			click(wizard, R.id.cmd_next);
		// After four Next clicks the last page offers Save; four Previous clicks lead back to the
		// select page and one more to the first page, where the stored type is still selected.
		assertButtons(wizard, R.string.rpz_cmd_perv, R.string.cmd_save);
		for (int i = 0; i < 4; i++)
			click(wizard, R.id.cmd_previous);
		assertButtons(wizard, R.string.rpz_cmd_perv, R.string.rpz_cmd_next);
		click(wizard, R.id.cmd_previous);
		assertButtons(wizard, R.string.cmd_cancel, R.string.rpz_cmd_next);
		assertEquals("Distinct list", selectedType(wizard));
	}

	@Test
	public void backFromTheBackgroundKeepsThePageAndNextWorksAfterARecreation() {
		// A controller lets the test drive background and recreation life cycles; setup runs
		// create, start and resume.
		ActivityController<FullReportWizardActivity> controller = Robolectric.buildActivity(FullReportWizardActivity.class,
				new Intent(_App, FullReportWizardActivity.class)).setup();
		TestSupport.idle();
		click(controller.get(), R.id.cmd_next);
		// Pause through resume via restart is a trip to the background and back; the wizard must
		// stay on the select page, and Previous must then show the first page, not finish.
		controller.pause().stop().restart().start().resume();
		TestSupport.idle();
		assertButtons(controller.get(), R.string.rpz_cmd_perv, R.string.rpz_cmd_next);
		click(controller.get(), R.id.cmd_previous);
		assertFalse(controller.get().isFinishing());
		assertButtons(controller.get(), R.string.cmd_cancel, R.string.rpz_cmd_next);

		// Recreate rebuilds the activity as a configuration change does; Next must still work and
		// put the select fragment into the container.
		controller.recreate();
		TestSupport.idle();
		click(controller.get(), R.id.cmd_next);
		assertButtons(controller.get(), R.string.rpz_cmd_perv, R.string.rpz_cmd_next);
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReportWizardSelectFragment);
	}

	/** Bounded wait for the loaders' background threads. */
	private static void waitUntil(BooleanSupplier done) {
		// At most 40 rounds of idling; if done never becomes true the loop ends quietly and the
		// caller's next assertion reports the failure.
		for (int i = 0; i < 40 && !done.getAsBoolean(); i++)
			TestSupport.idle();
	}

	private static void click(FullReportWizardActivity wizard, int button) {
		// Idling after the click runs the fragment transaction or loader work the click posted
		// before the caller asserts.
		wizard.findViewById(button).performClick();
		TestSupport.idle();
	}

	private static void assertButtons(FullReportWizardActivity wizard, int previous, int next) {
		// The pair of button captions identifies the page, so both are compared with the expected
		// string resources.
		assertEquals(wizard.getString(previous), ((Button) wizard.findViewById(R.id.cmd_previous)).getText().toString());
		assertEquals(wizard.getString(next), ((Button) wizard.findViewById(R.id.cmd_next)).getText().toString());
	}

	private static String selectedType(FullReportWizardActivity wizard) {
		// The three report types load in the background; the selected row's first text line is
		// read only once all three are in the spinner.
		waitUntil(() -> ((Spinner) wizard.findViewById(R.id.sel_items)).getCount() == 3);
		Spinner types = (Spinner) wizard.findViewById(R.id.sel_items);
		return ((TextView) types.getSelectedView().findViewById(R.id.line1)).getText().toString();
	}

	private static String columns(FullReportWizardActivity wizard) {
		// Waits for loading to finish, then builds each row's view from the adapter, so rows that
		// are not laid out are read as well.
		waitUntil(() -> wizard.findViewById(R.id.loading_data).getVisibility() == View.GONE);
		ListView list = (ListView) wizard.findViewById(android.R.id.list);
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.text_1x1)).getText()).append('|');
		return names.toString();
	}
}
