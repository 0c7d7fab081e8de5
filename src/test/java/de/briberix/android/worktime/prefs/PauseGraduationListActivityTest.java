package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.briberix.android.worktime.prefs.ProjectListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.ui.MainScreenActivity;

/** Pause rules from the settings: list, new, edit, delete, and the rule applied on stop (issue 5, job 3). */
@RunWith(RobolectricTestRunner.class)
public class PauseGraduationListActivityTest {
	@Test
	public void addsEditsDeletesPauseRulesAndAppliesOneOnStop() {
		PauseGraduationListActivity list = TestSupport.start(PauseGraduationListActivity.class, null);
		assertEquals("0", text(list, R.id.lbl_count_value));
		assertEquals(View.VISIBLE, list.findViewById(R.id.no_data).getVisibility());

		// New rule: 6:00 to 9:00, pause 0:30, for the project, "active" unticked.
		PauseDefinitionEditActivity edit = open(list, -1);
		pick(edit, R.id.pg_start, 6, 0);
		pick(edit, R.id.pg_end, 9, 0);
		pick(edit, R.id.pg_duration, 0, 30);
		check(edit, R.id.pg_project, true);
		check(edit, R.id.pg_active, false);
		back(edit);
		// Second rule: from 9:00 with the end left at 0:00 (no upper limit), pause 0:45, active as it opens,
		// for every project.
		edit = open(list, -1);
		pick(edit, R.id.pg_start, 9, 0);
		pick(edit, R.id.pg_duration, 0, 45);
		assertTrue(((CheckBox) edit.findViewById(R.id.pg_active)).isChecked());
		back(edit);
		assertEquals("21600|32400|1800|0|1;32400|0|2700|1|null", rules(list));

		// The list: inactive first, with start, end, pause and the active box.
		TestSupport.idle();
		assertEquals("2", text(list, R.id.lbl_count_value));
		assertEquals("6:00", row(list, 0, R.id.text_1x1));
		assertEquals("9:00", row(list, 0, R.id.text_2x1));
		assertEquals("0:30", row(list, 0, R.id.text_3x1));
		assertFalse(((CheckBox) rowView(list, 0).findViewById(R.id.text_4x1_check)).isChecked());

		// Edit the first rule: it opens with its values; now active with a 0:20 pause.
		edit = open(list, 0);
		assertEquals("6:00", text(edit, R.id.pg_start));
		assertEquals("0:30", text(edit, R.id.pg_duration));
		assertTrue(((CheckBox) edit.findViewById(R.id.pg_project)).isChecked());
		check(edit, R.id.pg_active, true);
		pick(edit, R.id.pg_duration, 0, 20);
		back(edit);
		assertEquals("21600|32400|1200|1|1;32400|0|2700|1|null", rules(list));

		// Delete the second rule.
		TestSupport.idle();
		delete(list, 1);
		assertEquals("21600|32400|1200|1|1", rules(list));
		assertEquals("1", text(list, R.id.lbl_count_value));

		// A record started on the main screen, 7 hours later stopped there, gets the rule's pause.
		MainScreenActivity main = TestSupport.start(MainScreenActivity.class, null);
		main.findViewById(R.id.cmd_start_end).performClick();
		ContentValues sevenHoursAgo = new ContentValues();
		sevenHoursAgo.put("tr_start_time", DbHelper.DB_DATETIME_FROMAT.format(new Date(new Date().getTime() - 7 * 3600 * 1000L)));
		assertEquals(1, main.getContentResolver().update(RecordsContentProvider.CONTENT_URI_TIME_RECORD, sevenHoursAgo, "tr_end_time IS NULL", null));
		main.findViewById(R.id.cmd_start_end).performClick();
		Cursor c = main.getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD,
				new String[] { "tr_pause_duration" }, "tr_end_time IS NOT NULL", null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1200, c.getInt(0));
		c.close();
	}

	/** Opens the rule at the list position (a tap), or a new one for -1 (the New button). */
	private static PauseDefinitionEditActivity open(Activity list, int position) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		if (position < 0)
			list.findViewById(R.id.cmd_new_puase_grad).performClick();
		else
			shadowOf(lv).performItemClick(position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(position < 0 ? -1L : lv.getItemIdAtPosition(position), intent.getLongExtra("id", 0));
		return TestSupport.start(PauseDefinitionEditActivity.class, intent);
	}

	private static String rules(Activity activity) {
		StringBuilder out = new StringBuilder();
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION,
				new String[] { "pg_start", "pg_end", "pg_duartion", "pg_active", "pj_id" }, null, null, "pg_start");
		while (c.moveToNext())
			out.append(out.length() > 0 ? ";" : "").append(c.getString(0)).append('|').append(c.getString(1)).append('|')
					.append(c.getString(2)).append('|').append(c.getString(3)).append('|').append(c.getString(4));
		c.close();
		return out.toString();
	}
}
