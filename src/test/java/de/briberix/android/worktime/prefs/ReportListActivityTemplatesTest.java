/*
 * Checks the report list in the settings: one report is made inactive through the report content
 * provider, the list must show four rows with that report first, and a tap, the context menu's
 * only item and the New button must each start the template wizard with the report id or -1.
 * Started wizards must show the tapped report's name, or an empty name with active ticked for a
 * new report. Rows are read as laid-out children, after await has polled for the reload.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static de.briberix.android.worktime.ui.ReportResultListActivityResultsTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;

/**
 * The report list in the settings: name, comment and active of each report, and the ways into the
 * template wizard.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportListActivityTemplatesTest {
	@Test
	public void listsReportsAndOpensTheWizardByTapEditAndNew() {
		ReportListActivity list = TestSupport.start(ReportListActivity.class, null);
		ContentValues inactive = new ContentValues();
		inactive.put("rp_is_active", 0);
		// Report 4 is set inactive through its item URI; exactly one row must change.
		assertEquals(1, list.getContentResolver().update(Uri.withAppendedPath(ReportContentProvider.CONTENT_URI_REPORT, "4"), inactive, null, null));
		ListView reports = (ListView) list.findViewById(android.R.id.list);
		// The list learns of the update through a reload, so await polls until four rows are laid
		// out and row 0's active box is cleared.
		await(() -> reports.getChildCount() == 4 && !((CheckBox) reports.getChildAt(0).findViewById(R.id.text_3x1_check)).isChecked());
		assertEquals("4", ((TextView) list.findViewById(R.id.lbl_count_value)).getText().toString());
		assertEquals(4, reports.getChildCount());
		// Sorted by the active flag: the inactive report comes first.
		assertRow(reports, 0, "Overtime last month", "Overtime of the previous month", false);
		assertRow(reports, 1, "Work time per day", "Work time of each day", true);
		assertRow(reports, 3, "Overtime this month", "Overtime of the current month", true);

		// Position 1 holds report 1, as the "id" extra of the started intent shows.
		shadowOf(reports).performItemClick(1);
		Intent tapped = shadowOf(list).getNextStartedActivity();
		assertEquals(TemplateReportWizardActivity.class.getName(), tapped.getComponent().getClassName());
		assertEquals(1L, tapped.getLongExtra("id", -5));
		TemplateReportWizardActivity wizard = TestSupport.start(TemplateReportWizardActivity.class, tapped);
		assertEquals("Work time per day", ((EditText) wizard.findViewById(R.id.report_name)).getText().toString());

		// The context menu offers Edit only: reports are not deleted here.
		assertTrue(reports.getChildAt(0).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, menu.getListView().getCount());
		assertEquals(list.getString(R.string.mnu_edit), menu.getListView().getAdapter().getItem(0).toString());
		shadowOf(menu.getListView()).performItemClick(0);
		Intent edited = shadowOf(list).getNextStartedActivity();
		assertEquals(TemplateReportWizardActivity.class.getName(), edited.getComponent().getClassName());
		assertEquals(4L, edited.getLongExtra("id", -5));

		list.findViewById(R.id.cmd_new_report).performClick();
		Intent created = shadowOf(list).getNextStartedActivity();
		assertEquals(TemplateReportWizardActivity.class.getName(), created.getComponent().getClassName());
		// The default of -5 tells a missing extra apart from the -1 a new report gets.
		assertEquals(-1L, created.getLongExtra("id", -5));
		TemplateReportWizardActivity newWizard = TestSupport.start(TemplateReportWizardActivity.class, created);
		assertEquals("", ((EditText) newWizard.findViewById(R.id.report_name)).getText().toString());
		assertTrue(((CheckBox) newWizard.findViewById(R.id.report_active)).isChecked());
	}

	private static void assertRow(ListView reports, int position, String name, String comment, boolean active) {
		// Reads laid-out children, so position counts visible rows from the top of the list.
		assertEquals(name, ((TextView) reports.getChildAt(position).findViewById(R.id.text_1x1)).getText().toString());
		assertEquals(comment, ((TextView) reports.getChildAt(position).findViewById(R.id.text_2x1)).getText().toString());
		assertEquals(active, ((CheckBox) reports.getChildAt(position).findViewById(R.id.text_3x1_check)).isChecked());
	}
}
