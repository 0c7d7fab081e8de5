/*
 * Tests the template report wizard. openWizard enters it from the report list as a user would;
 * fillFirstPage picks a template, types name and comment and moves to the second page, where the
 * time limit box and spinner are set, and the last Next saves the report and finishes. Results are
 * checked in the reporting database through query, in the result list through resultSpinner, and
 * on the statistics screen. Time records come from the record and seedRecords helpers of
 * ReportResultListActivityResultsTest. Four reports exist beforehand, so the first new report gets
 * id 5 and a rebuilt one id 6.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.briberix.android.worktime.ui.ReportResultListActivityResultsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.db.reporting.ReportTemplateDefinition;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.ui.ReportResultListActivity;
import de.briberix.android.worktime.ui.ReportResultListActivityResultsTest;
import de.briberix.android.worktime.ui.StatisticsActivity;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The template wizard: a new report from a template, with project and optional time limit, shown
 * in the results or in the statistics; a built-in report where only "active" changes.
 */
@RunWith(RobolectricTestRunner.class)
public class TemplateReportWizardActivityTemplateTest {
	@Before
	public void freshPreferenceHolder() throws Exception {
		// Runs the setup of ReportResultListActivityResultsTest first, so these tests start from
		// the same state as that class.
		new ReportResultListActivityResultsTest().freshPreferenceHolder();
	}

	/** Opens the wizard as the report list does: New, or a tap on the report with that id. */
	private static TemplateReportWizardActivity openWizard(long id) {
		// Waits for the report list to load, then clicks New for a negative id or the row whose
		// item id matches; if no row matches, no activity is started and the start below fails.
		ReportListActivity list = TestSupport.start(ReportListActivity.class, null);
		ListView reports = (ListView) list.findViewById(android.R.id.list);
		await(() -> reports.getCount() > 0);
		if (id < 0) {
			list.findViewById(R.id.cmd_new_report).performClick();
		} else {
			for (int i = 0; i < reports.getCount(); i++)
				if (reports.getItemIdAtPosition(i) == id)
					shadowOf(reports).performItemClick(i);
		}
		return TestSupport.start(TemplateReportWizardActivity.class, shadowOf(list).getNextStartedActivity());
	}

	private static void select(Spinner spinner, long id) {
		// Waits for the spinner's items, selects the one with the given id, then asserts it; an id
		// that is not offered fails the assertion.
		await(() -> spinner.getCount() > 0);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemIdAtPosition(i) == id)
				spinner.setSelection(i);
		TestSupport.idle();
		assertEquals(id, spinner.getSelectedItemId());
	}

	private static void fillFirstPage(TemplateReportWizardActivity wizard, long templateId, String name, String comment) {
		select((Spinner) wizard.findViewById(R.id.template_selector), templateId);
		((EditText) wizard.findViewById(R.id.report_name)).setText(name);
		((EditText) wizard.findViewById(R.id.report_comment)).setText(comment);
		// After Next the next button must read Save, which marks the second and last page.
		wizard.findViewById(R.id.cmd_next).performClick();
		TestSupport.idle();
		assertEquals(wizard.getString(R.string.cmd_save), ((TextView) wizard.findViewById(R.id.cmd_next)).getText().toString());
	}

	private static Spinner limitSpinner(TemplateReportWizardActivity wizard) {
		// The limit spinner is the sel_items view inside the dynamic value fragment's view, so the
		// lookup goes through that view.
		return (Spinner) wizard.findViewById(R.id.frag_dynamic_value_spinner).findViewById(R.id.sel_items);
	}

	/** The rows of a query on the reporting database, each as "column=value,…". */
	private static String query(String sql, String... args) {
		// Opens its own readable connection, writes each row's columns in query order and closes
		// cursor and database; null values appear as "null", and no rows give an empty string.
		SQLiteDatabase db = new ReportingDBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		StringBuilder rows = new StringBuilder();
		Cursor cursor = db.rawQuery(sql, args);
		while (cursor.moveToNext()) {
			for (int i = 0; i < cursor.getColumnCount(); i++)
				rows.append(i == 0 ? "" : ",").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
			rows.append(';');
		}
		cursor.close();
		db.close();
		return rows.toString();
	}

	private static Spinner resultSpinner() {
		// Starts the result list and waits until its report spinner has items; the count then
		// shows which reports are offered there.
		ReportResultListActivity results = TestSupport.start(ReportResultListActivity.class, null);
		Spinner reports = (Spinner) results.findViewById(R.id.sel_items);
		await(() -> reports.getCount() > 0);
		return reports;
	}

	@Test
	public void weeklyTemplateWithATimeLimitShowsItsWeeksWithinTheLimit() {
		// Finds the first Monday in June of the current year in UTC; the offsets 0, 1, 7 and 14
		// then give that Monday and Tuesday and the Mondays one and two weeks later, all still in
		// June since that Monday falls on or before the 7th.
		Calendar monday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		int year = monday.get(Calendar.YEAR);
		monday.set(year, Calendar.JUNE, 1);
		while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY)
			monday.add(Calendar.DAY_OF_MONTH, 1);
		int[] days = { 0, 1, 7, 14 };
		// From 08:00 these ends give 8, 9, 6 and 7 hours, so the first week sums to 17:00 and the
		// two later weeks to 6:00 and 7:00.
		int[] endHours = { 16, 17, 14, 15 };
		for (int i = 0; i < days.length; i++) {
			String day = String.format("%d-06-%02d", year, monday.get(Calendar.DAY_OF_MONTH) + days[i]);
			ReportResultListActivityResultsTest.record(day + "T08:00", day + "T" + endHours[i] + ":00", 1);
		}
		// A record in the previous year lies outside the "This year" limit and must not show up
		// among the weeks.
		ReportResultListActivityResultsTest.record((year - 1) + "-06-15T08:00", (year - 1) + "-06-15T18:00", 1);

		TemplateReportWizardActivity wizard = openWizard(-1);
		fillFirstPage(wizard, 6, "Weeks this year", "Overtime by week");
		((CheckBox) wizard.findViewById(R.id.chk_time_where)).setChecked(true);
		assertTrue(limitSpinner(wizard).isEnabled());
		// Limit 13 is the entry the spinner shows as "This year".
		select(limitSpinner(wizard), 13);
		assertEquals("This year", ((TextView) limitSpinner(wizard).getSelectedView().findViewById(R.id.line1)).getText().toString());
		wizard.findViewById(R.id.cmd_next).performClick();
		assertTrue(wizard.isFinishing());

		// The new report is id 5, user defined and active, with trp_id 6; it gets two where rows,
		// one with rc_id 12 and value 1 and one holding the chosen limit 13.
		assertEquals("_id=5,rt_id=1,trp_id=6,rp_name=Weeks this year,rp_comment=Overtime by week,rp_is_user_definied=1,rp_is_active=1;",
				query("SELECT _id, rt_id, trp_id, rp_name, rp_comment, rp_is_user_definied, rp_is_active FROM report WHERE rp_name = 'Weeks this year'"));
		assertEquals("rc_id=12,dv_id_1=null,rw_value_1=1;rc_id=6,dv_id_1=13,rw_value_1=null;",
				query("SELECT rc_id, dv_id_1, rw_value_1 FROM report_where WHERE rp_id = 5 ORDER BY _id"));

		Spinner reports = resultSpinner();
		// The result spinner now offers three reports, among them the new id 5.
		assertEquals(3, reports.getCount());
		select(reports, 5);
		ReportResultListActivity results = (ReportResultListActivity) reports.getContext();
		View shown = results.findViewById(R.id.frag_report_list);
		ListView rows = (ListView) shown.findViewById(android.R.id.list);
		// Waits for the captions and all three week rows; newest comes first, so row 0's week
		// number fixes the two before it.
		await(() -> "Week year|Week|Overtime".equals(ReportResultListActivityResultsTest.texts(shown.findViewById(R.id.column_captions))) && rows.getChildCount() == 3);
		// The week number is read from row 0, so the expected numbers follow whatever weeks the
		// dates fell into.
		int lastWeek = Integer.parseInt(((TextView) rows.getChildAt(0).findViewById(R.id.report_text_2)).getText().toString());
		ReportResultListActivityResultsTest.assertShown(results, "Week year|Week|Overtime",
				year + "|" + lastWeek + "|7:00", year + "|" + (lastWeek - 1) + "|6:00", year + "|" + (lastWeek - 2) + "|17:00");

		// Editing it shows what was stored, and Save rebuilds it under a new id.
		TemplateReportWizardActivity edit = openWizard(5);
		// The stored report loads in the background, so the test waits until its template 6 is
		// selected before reading the form.
		await(() -> ((Spinner) edit.findViewById(R.id.template_selector)).getSelectedItemId() == 6L);
		assertEquals("Overtime by week", ((EditText) edit.findViewById(R.id.report_comment)).getText().toString());
		assertEquals(6L, ((Spinner) edit.findViewById(R.id.template_selector)).getSelectedItemId());
		((EditText) edit.findViewById(R.id.report_name)).setText("Weeks of the year");
		edit.findViewById(R.id.cmd_next).performClick();
		TestSupport.idle();
		assertTrue(((CheckBox) edit.findViewById(R.id.chk_time_where)).isChecked());
		assertEquals(13L, limitSpinner(edit).getSelectedItemId());
		edit.findViewById(R.id.cmd_next).performClick();
		// Save replaces report 5 with a new row 6, and both where rows now belong to report 6.
		assertEquals("_id=6,rp_name=Weeks of the year;", query("SELECT _id, rp_name FROM report WHERE _id > 4"));
		assertEquals("rp_id=6,dv_id_1=null;rp_id=6,dv_id_1=13;", query("SELECT rp_id, dv_id_1 FROM report_where WHERE rp_id > 4 ORDER BY _id"));
	}

	@Test
	public void singleValueTemplateWithTheLimitUncheckedAgainGoesToTheStatisticsWithoutLimit() {
		// seedRecords supplies the records behind the "1 06:30" shown in the statistics below.
		ReportResultListActivityResultsTest.seedRecords();
		TemplateReportWizardActivity wizard = openWizard(-1);
		fillFirstPage(wizard, 2, "All overtime", "");
		CheckBox limit = (CheckBox) wizard.findViewById(R.id.chk_time_where);
		limit.setChecked(true);
		select(limitSpinner(wizard), 14);
		// Unticking after choosing limit 14 disables the spinner, and the saved report then has no
		// limit row.
		limit.setChecked(false);
		assertFalse(limitSpinner(wizard).isEnabled());
		wizard.findViewById(R.id.cmd_next).performClick();

		// The empty comment is stored as null, and only the row with rc_id 12 and value 1 is
		// written.
		assertEquals("rt_id=3,trp_id=2,rp_comment=null;", query("SELECT rt_id, trp_id, rp_comment FROM report WHERE _id = 5"));
		assertEquals("rc_id=12,dv_id_1=null,rw_value_1=1;", query("SELECT rc_id, dv_id_1, rw_value_1 FROM report_where WHERE rp_id = 5"));
		// The result spinner keeps its two entries, so this report is not offered there but in the
		// statistics.
		assertEquals(2, resultSpinner().getCount());

		StatisticsActivity statistics = TestSupport.start(StatisticsActivity.class, null);
		statistics.findViewById(R.id.cmd_add_report_1).performClick();
		// The pick dialog lists three reports with id 5 at position 2; choosing it fills title and
		// value in the background, so the title is polled.
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		ListView offered = pick.getListView();
		assertEquals(3, offered.getCount());
		assertEquals(5L, offered.getItemIdAtPosition(2));
		shadowOf(offered).performItemClick(2);
		TextView title = (TextView) statistics.findViewById(R.id.lbl_report_title_1);
		await(() -> "All overtime".equals(title.getText().toString()));
		assertEquals("All overtime", title.getText().toString());
		assertEquals("1 06:30", ((TextView) statistics.findViewById(R.id.lbl_report_content_1)).getText().toString());
	}

	@Test
	public void savingALoadedReportKeepsItsNameAndComment() {
		// A report is built and saved directly through ReportTemplateDefinition; the row it writes
		// carries trp_id 5.
		ReportTemplateDefinition created = new ReportTemplateDefinition(RuntimeEnvironment.getApplication(), 5, -1000);
		created.setReportName("Weeks");
		created.setReportComment("Work by week");
		created.setProjectId(1);
		long id = created.save();
		created.close();

		// loaded and saved with only another active flag, as a caller may do
		ReportTemplateDefinition loaded = new ReportTemplateDefinition(RuntimeEnvironment.getApplication(), -1000, id);
		loaded.setIsActive(false);
		long saved = loaded.save();
		loaded.close();
		// save returns the stored row's id, which the query expects, and name and comment must
		// survive with only the active flag changed.
		assertEquals("_id=" + saved + ",trp_id=5,rp_name=Weeks,rp_comment=Work by week,rp_is_active=0;",
				query("SELECT _id, trp_id, rp_name, rp_comment, rp_is_active FROM report WHERE _id > 4"));
	}

	@Test
	public void builtInReportChangesOnlyActiveAndLeavesTheResults() {
		// Report 2 is built in: the info text shows, name and comment are disabled, and the name
		// shows text that the row stores as rp_overtime_a_week_name.
		TemplateReportWizardActivity wizard = openWizard(2);
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.txt_info_is_user_definied).getVisibility());
		EditText name = (EditText) wizard.findViewById(R.id.report_name);
		assertEquals("Overtime per week", name.getText().toString());
		assertFalse(name.isEnabled());
		assertFalse(wizard.findViewById(R.id.report_comment).isEnabled());
		((CheckBox) wizard.findViewById(R.id.report_active)).setChecked(false);
		wizard.findViewById(R.id.cmd_next).performClick();
		TestSupport.idle();
		// The limit box is disabled on the second page, so Save changes only the active flag and
		// leaves report 2's where row as it was.
		assertFalse(wizard.findViewById(R.id.chk_time_where).isEnabled());
		wizard.findViewById(R.id.cmd_next).performClick();
		assertTrue(wizard.isFinishing());

		assertEquals("rt_id=1,trp_id=6,rp_name=rp_overtime_a_week_name,rp_is_user_definied=0,rp_is_active=0;",
				query("SELECT rt_id, trp_id, rp_name, rp_is_user_definied, rp_is_active FROM report WHERE _id = 2"));
		assertEquals("rc_id=12,dv_id_1=null,rw_value_1=1;", query("SELECT rc_id, dv_id_1, rw_value_1 FROM report_where WHERE rp_id = 2"));
		// The inactive report 2 drops out of the result spinner, leaving only report 1.
		Spinner reports = resultSpinner();
		assertEquals(1, reports.getCount());
		assertEquals(1L, reports.getItemIdAtPosition(0));
	}

	@Test
	public void backFromTheBackgroundKeepsThePageAndNextWorksAfterARecreation() {
		// opened from the report list, after the main screen created the reporting database
		new ReportingDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().close();
		// A controller lets the wizard go to the background and be recreated.
		ActivityController<TemplateReportWizardActivity> controller = Robolectric.buildActivity(TemplateReportWizardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TemplateReportWizardActivity.class)).setup();
		TestSupport.idle();
		fillFirstPage(controller.get(), 6, "Weeks", "");
		((CheckBox) controller.get().findViewById(R.id.chk_time_where)).setChecked(true);
		select(limitSpinner(controller.get()), 13);
		// The background round trip must keep the second page, the ticked box and limit 13;
		// Previous then returns to the first page with the name kept.
		controller.pause().stop().restart().start().resume();
		TestSupport.idle();
		assertEquals(controller.get().getString(R.string.cmd_save), ((TextView) controller.get().findViewById(R.id.cmd_next)).getText().toString());
		assertTrue(((CheckBox) controller.get().findViewById(R.id.chk_time_where)).isChecked());
		assertEquals(13L, limitSpinner(controller.get()).getSelectedItemId());
		controller.get().findViewById(R.id.cmd_previous).performClick();
		TestSupport.idle();
		assertFalse(controller.get().isFinishing());
		assertEquals("Weeks", ((EditText) controller.get().findViewById(R.id.report_name)).getText().toString());

		controller.recreate();
		TestSupport.idle();
		// After recreation the first page is filled again, and Save stores the report as id 5.
		fillFirstPage(controller.get(), 6, "Weeks", "");
		controller.get().findViewById(R.id.cmd_next).performClick();
		assertTrue(controller.get().isFinishing());
		assertEquals("rp_name=Weeks;", query("SELECT rp_name FROM report WHERE _id = 5"));
	}

	@Test
	public void limitSpinnerFollowsTheBoxAfterARestartAndStaysOffForABuiltInReport() {
		TemplateReportWizardActivity first = openWizard(-1);
		fillFirstPage(first, 6, "Weeks", "");
		((CheckBox) first.findViewById(R.id.chk_time_where)).setChecked(true);
		select(limitSpinner(first), 13);
		first.findViewById(R.id.cmd_next).performClick();

		// Report 5 with its time limit on the second page, then away to another app and back.
		ActivityController<TemplateReportWizardActivity> wizard = Robolectric.buildActivity(TemplateReportWizardActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TemplateReportWizardActivity.class).putExtra("id", 5L)).setup();
		await(() -> ((Spinner) wizard.get().findViewById(R.id.template_selector)).getSelectedItemId() == 6L);
		wizard.get().findViewById(R.id.cmd_next).performClick();
		TestSupport.idle();
		assertTrue(limitSpinner(wizard.get()).isEnabled());
		// After the round trip the box is still ticked and the spinner still enabled, so the
		// spinner's state follows the box.
		wizard.pause().stop().restart().resume();
		TestSupport.idle();
		assertTrue(((CheckBox) wizard.get().findViewById(R.id.chk_time_where)).isChecked());
		assertTrue(limitSpinner(wizard.get()).isEnabled());

		// Built-in report 3 limits to the current month: box ticked, but nothing can be changed.
		TemplateReportWizardActivity builtIn = openWizard(3);
		// Built-in report 3 opens with the box ticked, but both box and spinner are disabled.
		builtIn.findViewById(R.id.cmd_next).performClick();
		TestSupport.idle();
		assertTrue(((CheckBox) builtIn.findViewById(R.id.chk_time_where)).isChecked());
		assertFalse(builtIn.findViewById(R.id.chk_time_where).isEnabled());
		assertFalse(limitSpinner(builtIn).isEnabled());
	}
}
