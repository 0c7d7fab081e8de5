/*
 * Tests the project list in the settings and its edit screen, and holds the static helpers the
 * other settings tests import: open a form, type, tick, pick a time, press Back, delete a row
 * through its context menu and read list rows. Edits are saved by pressing Back, so results are
 * read through the preference content provider after back returns. A seeded project exists from
 * the start: the list shows it as "Default project", while its stored columns hold pj_default_name
 * and pj_default_comment. Row helpers read visible list children, so list checks follow
 * TestSupport.idle to let the reload finish.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;

/** Projects from the settings: list, new, edit, delete (issue 5, job 1); its helpers serve the other master data tests. */
@RunWith(RobolectricTestRunner.class)
public class ProjectListActivityTest {
	@Test
	public void addsEditsAndDeletesProjectsFromTheList() {
		ProjectListActivity list = TestSupport.start(ProjectListActivity.class, null);
		// At the start only the seeded project is counted.
		assertEquals("1", text(list, R.id.lbl_count_value));
		assertEquals("Default project", row(list, 0, R.id.text_1x1));

		// New opens an empty form, "active" ticked; Back saves it. Unticked it is stored inactive.
		ProjectEditActivity edit = open(list, list.findViewById(R.id.cmd_new_project));
		assertEquals("", text(edit, R.id.proj_name));
		type(edit, R.id.proj_name, "Alpha");
		type(edit, R.id.proj_comment, "first");
		check(edit, R.id.proj_active, false);
		back(edit);
		edit = open(list, list.findViewById(R.id.cmd_new_project));
		type(edit, R.id.proj_name, "Beta");
		assertTrue(((CheckBox) edit.findViewById(R.id.proj_active)).isChecked());
		back(edit);
		// A second project under a taken name is refused by the database; nothing is added.
		edit = open(list, list.findViewById(R.id.cmd_new_project));
		type(edit, R.id.proj_name, "Alpha");
		back(edit);
		// projects() sorts by pj_name, so Alpha and Beta come before the stored "pj_default_name";
		// Beta's empty comment reads as null.
		assertEquals("Alpha|first|0;Beta|null|1;pj_default_name|pj_default_comment|1", projects(list));

		// The list: inactive first, then by name, with comment, active box and count.
		TestSupport.idle();
		// The list puts inactive projects first, so Alpha, stored inactive, is row 0 with its box
		// unticked.
		assertEquals("3", text(list, R.id.lbl_count_value));
		assertEquals("Alpha", row(list, 0, R.id.text_1x1));
		assertEquals("first", row(list, 0, R.id.text_2x1));
		assertFalse(((CheckBox) rowView(list, 0).findViewById(R.id.text_3x1_check)).isChecked());
		assertTrue(((CheckBox) rowView(list, 1).findViewById(R.id.text_3x1_check)).isChecked());

		// A tap opens the project for editing.
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		shadowOf(lv).performItemClick(1);
		edit = TestSupport.start(ProjectEditActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("Beta", text(edit, R.id.proj_name));
		assertTrue(((CheckBox) edit.findViewById(R.id.proj_active)).isChecked());
		type(edit, R.id.proj_comment, "second");
		back(edit);
		assertEquals("Alpha|first|0;Beta|second|1;pj_default_name|pj_default_comment|1", projects(list));

		// Delete removes a user-defined project; the seeded project stays.
		TestSupport.idle();
		// Deletes Alpha at row 0; after the reload Beta is row 0 and the seeded project row 1, so
		// the second delete targets the seeded project, which stays.
		delete(list, 0);
		delete(list, 1);
		assertEquals("Beta|second|1;pj_default_name|pj_default_comment|1", projects(list));
		assertEquals("2", text(list, R.id.lbl_count_value));
		assertEquals("Beta", row(list, 0, R.id.text_1x1));
		assertEquals("Default project", row(list, 1, R.id.text_1x1));
	}

	@Test
	public void editedProjectSurvivesTwoRotationsAndIsSaved() {
		ProjectListActivity list = TestSupport.start(ProjectListActivity.class, null);
		shadowOf((ListView) list.findViewById(android.R.id.list)).performItemClick(0);
		// A controller is needed so the edit screen of the seeded project can be recreated twice.
		ActivityController<ProjectEditActivity> edit = Robolectric.buildActivity(ProjectEditActivity.class, shadowOf(list).getNextStartedActivity()).setup();
		TestSupport.idle();
		type(edit.get(), R.id.proj_address, "Main street");
		// Each rotation hands the loaded row to the new screen again.
		edit.recreate();
		TestSupport.idle();
		edit.recreate();
		TestSupport.idle();
		// After both recreations the loaded name and the typed, unsaved address are still shown,
		// and Back then stores the address in row 1.
		assertEquals("Default project", text(edit.get(), R.id.proj_name));
		assertEquals("Main street", text(edit.get(), R.id.proj_address));
		back(edit.get());
		Cursor c = list.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_PROJECT, new String[] { "pj_address" }, "_id=1", null, null);
		assertTrue(c.moveToFirst());
		assertEquals("Main street", c.getString(0));
		c.close();
	}

	private static ProjectEditActivity open(Activity list, View button) {
		// The click only records the intent; the edit screen is started from it explicitly.
		button.performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(-1L, intent.getLongExtra("id", 0));
		return TestSupport.start(ProjectEditActivity.class, intent);
	}

	/** Long press on the row at the visible position, then Delete in its context menu. */
	static void delete(Activity list, int position) {
		// The long press opens the context menu as a dialog; its list is scanned for the item with
		// id mnu_delete, that item is clicked, and idling lets the delete and the list reload run.
		rowView(list, position).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getCount(); i++)
			if (((MenuItem) items.getItemAtPosition(i)).getItemId() == R.id.mnu_delete)
				shadowOf(items).performItemClick(i);
		TestSupport.idle();
	}

	static void back(Activity activity) {
		// Back goes as a key down and up pair, since the screens save on Back; the assertion
		// confirms the activity is finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	static void check(Activity activity, int id, boolean checked) {
		CheckBox box = (CheckBox) activity.findViewById(id);
		// Clicks only when the state differs, so the box ends as wanted whatever state the form
		// opened with.
		if (box.isChecked() != checked)
			box.performClick();
	}

	/** Touches the time field and sets the time in its picker. */
	static void pick(Activity activity, int id, int hours, int minutes) {
		long now = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (1,1) on the field opens its picker; updateTime sets the value,
		// the positive button confirms it, and idling lets the field show it.
		activity.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(hours, minutes);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	static void type(Activity activity, int id, String value) {
		((EditText) activity.findViewById(id)).setText(value);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static View rowView(Activity list, int position) {
		// getChildAt counts from the first visible row, so only rows that are laid out can be
		// read.
		return ((ListView) list.findViewById(android.R.id.list)).getChildAt(position);
	}

	static String row(Activity list, int position, int id) {
		return ((TextView) rowView(list, position).findViewById(id)).getText().toString();
	}

	private static String projects(Activity activity) {
		StringBuilder out = new StringBuilder();
		// Builds "name|comment|flag" for each project in name order, joined by semicolons; a null
		// comment appears as "null".
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_PROJECT,
				new String[] { "pj_name", "pj_comment", "pj_is_active" }, null, null, "pj_name");
		while (c.moveToNext())
			out.append(out.length() > 0 ? ";" : "").append(c.getString(0)).append('|').append(c.getString(1)).append('|').append(c.getInt(2));
		c.close();
		return out.toString();
	}
}
