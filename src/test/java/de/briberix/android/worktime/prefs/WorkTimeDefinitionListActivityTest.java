/*
 * Exercises the planned work time settings under Robolectric. New opens a type dialog whose choice
 * starts either the Day editor or the WeekDay editor. Times are set, the editor is left with back,
 * and the result is checked in the list, in the definitions table and in the per-weekday times
 * table. The steps form one ordered scenario: the row positions tapped later depend on the
 * inactive definition sorting first. Field helpers come from the static import of
 * ProjectListActivityTest.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.briberix.android.worktime.prefs.ProjectListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.base.WorkTimeType;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;

/** Planned work times from the settings: type choice, Day and WeekDay editors, list, edit, delete (issue 5, job 4). */
@RunWith(RobolectricTestRunner.class)
public class WorkTimeDefinitionListActivityTest {
	/**
	 * Index 0 is Sunday through index 6 Saturday, matching the wt_weekday values 0 to 6 in the
	 * stored times.
	 */
	private static final int[] WEEK = { R.id.wtd_txt_sunday_worktime, R.id.wtd_txt_monday_worktime, R.id.wtd_txt_tuesday_worktime,
			R.id.wtd_txt_wednesday_worktime, R.id.wtd_txt_thurstday_worktime, R.id.wtd_txt_friday_worktime, R.id.wtd_txt_saturday_worktime };

	@Test
	public void addsEditsAndDeletesPlannedWorkTimesFromTheList() {
		WorkTimeDefinitionListActivity list = TestSupport.start(WorkTimeDefinitionListActivity.class, null);
		assertEquals("0", text(list, R.id.lbl_count_value));

		// New asks for the type; "Every day" opens the Day editor: one time, the project, "active" unticked.
		WorkTimeEditActivity edit = create(list, 0, "Every day", WorkTimeType.Day);
		assertEquals("Default project", ((TextView) ((Spinner) edit.findViewById(R.id.sel_items)).getSelectedView().findViewById(R.id.line1)).getText().toString());
		pick(edit, R.id.wtd_txt_day_worktime, 8, 0);
		check(edit, R.id.wtd_chk_active, false);
		back(edit);
		// "Per weekday" opens the WeekDay editor with seven times; Sunday is left at 0:00, "active" as it opens.
		edit = create(list, 1, "Per weekday", WorkTimeType.WeekDay);
		for (int day = 1; day <= 6; day++)
			pick(edit, WEEK[day], day == 6 ? 4 : 8, 0);
		assertTrue(((CheckBox) edit.findViewById(R.id.wtd_chk_active)).isChecked());
		back(edit);
		// Both definitions belong to project 1. The Day definition carries wtd_type -1 and active
		// 0. The WeekDay definition carries wtd_type 1 and active 1.
		assertEquals("1|-1|wt_type_day|0;1|1|wt_type_weekday|1", definitions(list));
		// Times are in seconds. The Day definition stores one row with weekday -1 (8 h = 28800).
		// The WeekDay definition stores seven rows, with Saturday at 4 h = 14400.
		assertEquals("-1:28800;0:0,1:28800,2:28800,3:28800,4:28800,5:28800,6:14400", times(list));

		// The list: project, type and active box; the inactive definition first.
		TestSupport.idle();
		assertEquals("2", text(list, R.id.lbl_count_value));
		assertEquals("Default project", row(list, 0, R.id.text_1x1));
		assertEquals("Every day", row(list, 0, R.id.text_2x1));
		assertFalse(((CheckBox) rowView(list, 0).findViewById(R.id.text_3x1_check)).isChecked());
		assertEquals("Per weekday", row(list, 1, R.id.text_2x1));

		// A tap opens the WeekDay definition with its times; Saturday becomes 5:00.
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Row 1 is the WeekDay definition, because the inactive Day definition sorts first.
		shadowOf(lv).performItemClick(1);
		edit = TestSupport.start(WorkTimeEditActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("8:00", text(edit, WEEK[1]));
		assertEquals("4:00", text(edit, WEEK[6]));
		assertTrue(((CheckBox) edit.findViewById(R.id.wtd_chk_active)).isChecked());
		pick(edit, WEEK[6], 5, 0);
		back(edit);
		// And the Day definition: now active with 7:30.
		shadowOf(lv).performItemClick(0);
		edit = TestSupport.start(WorkTimeEditActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("8:00", text(edit, R.id.wtd_txt_day_worktime));
		pick(edit, R.id.wtd_txt_day_worktime, 7, 30);
		check(edit, R.id.wtd_chk_active, true);
		back(edit);
		assertEquals("1|-1|wt_type_day|1;1|1|wt_type_weekday|1", definitions(list));
		// 7:30 gives 7.5 × 3600 = 27000 and Saturday's 5:00 gives 18000. The Day definition is now
		// active.
		assertEquals("-1:27000;0:0,1:28800,2:28800,3:28800,4:28800,5:28800,6:18000", times(list));

		// Delete removes the definition with its times.
		TestSupport.idle();
		// The delete removes the Day definition at row 0. Its weekday -1 time row also disappears
		// from the times table.
		delete(list, 0);
		assertEquals("1|1|wt_type_weekday|1", definitions(list));
		assertEquals("0:0,1:28800,2:28800,3:28800,4:28800,5:28800,6:18000", times(list));
		assertEquals("1", text(list, R.id.lbl_count_value));
	}

	/** New, then the type at the position in the type dialog. */
	private static WorkTimeEditActivity create(Activity list, int position, String label, WorkTimeType type) {
		list.findViewById(R.id.cmd_new_worktime_definition).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checks the label at the position before clicking, so a reordered dialog fails here
		// rather than opening the wrong editor.
		assertEquals(label, dialog.getListView().getItemAtPosition(position).toString());
		shadowOf(dialog.getListView()).performItemClick(position);
		// Picking a type closes the dialog.
		assertFalse(dialog.isShowing());
		Intent intent = shadowOf(list).getNextStartedActivity();
		// A new definition is passed id -1 and the chosen type's enum code under "TYPE".
		assertEquals(-1L, intent.getLongExtra("id", 0));
		assertEquals(type.getEnumCode(), intent.getIntExtra("TYPE", 0));
		return TestSupport.start(WorkTimeEditActivity.class, intent);
	}

	private static String definitions(Activity activity) {
		StringBuilder out = new StringBuilder();
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION,
				new String[] { "pj_id", "wtd_type", "wtd_type_name", "wtd_active" }, null, null, "_id");
		while (c.moveToNext())
			out.append(c.isFirst() ? "" : ";").append(c.getString(0)).append('|').append(c.getString(1)).append('|')
					.append(c.getString(2)).append('|').append(c.getString(3));
		c.close();
		return out.toString();
	}

	/** weekday:seconds, the definitions parted by ";". */
	private static String times(Activity activity) {
		StringBuilder out = new StringBuilder();
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_WORK_TIME,
				new String[] { "wtd_id", "wt_weekday", "wt_worktime" }, null, null, "wtd_id, wt_weekday");
		// Keeps the previous row's wtd_id, so the separator can tell a new definition from another
		// weekday of the same one.
		long definition = 0;
		while (c.moveToNext()) {
			// The first row gets no separator, the same wtd_id as before gets ",", and a new one
			// gets ";". For example, rows (1,-1),(2,0),(2,1) give "-1:28800;0:0,1:28800".
			out.append(c.isFirst() ? "" : c.getLong(0) == definition ? "," : ";").append(c.getString(1)).append(':').append(c.getString(2));
			definition = c.getLong(0);
		}
		c.close();
		return out.toString();
	}
}
