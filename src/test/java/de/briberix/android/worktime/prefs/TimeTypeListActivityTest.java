/*
 * Drives the time-type settings screens end to end under Robolectric: it starts the list, opens
 * the editor either through the New button or a row tap, types into fields, leaves with back, and
 * then checks both the visible list and the stored rows read through the preference content
 * provider. The scenario runs as one ordered sequence. Ids, counts and row order depend on the
 * inserts, edits and deletes made before them. Field helpers such as text, type, check, row and
 * delete come from the static import of ProjectListActivityTest.
 */
package de.briberix.android.worktime.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static de.briberix.android.worktime.prefs.ProjectListActivityTest.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;

/** Time types from the settings: list, new (with and without project), edit, delete (issue 5, job 2). */
@RunWith(RobolectricTestRunner.class)
public class TimeTypeListActivityTest {
	@Test
	public void addsEditsAndDeletesTimeTypesFromTheList() {
		// The list starts with five types. Each later count follows from this: two inserts give 7,
		// and deleting one own type gives 6.
		TimeTypeListActivity list = TestSupport.start(TimeTypeListActivity.class, null);
		assertEquals("5", text(list, R.id.lbl_count_value));

		// New: name, comment, factor 1.00, overtime, "active" unticked, bound to the project.
		TimeTypeEditActivity edit = open(list, -1);
		// A new type opens bound to a project: the box is ticked, the spinner is enabled, and it
		// preselects the default project.
		assertTrue(((CheckBox) edit.findViewById(R.id.time_type_project)).isChecked());
		Spinner project = (Spinner) edit.findViewById(R.id.sel_items);
		assertTrue(project.isEnabled());
		assertEquals("Default project", ((TextView) project.getSelectedView().findViewById(R.id.line1)).getText().toString());
		type(edit, R.id.time_type_name, "Night");
		type(edit, R.id.time_type_comment, "late");
		type(edit, R.id.time_type_factor, "1.00");
		check(edit, R.id.time_type_overtime, true);
		check(edit, R.id.time_type_active, false);
		back(edit);
		// A second one: active as it opens, factor 0.50 and for every project.
		edit = open(list, -1);
		type(edit, R.id.time_type_name, "Travel");
		type(edit, R.id.time_type_factor, "0.50");
		assertTrue(((CheckBox) edit.findViewById(R.id.time_type_active)).isChecked());
		// Unticking the project box disables the spinner, and the type is stored with a null
		// pj_id.
		check(edit, R.id.time_type_project, false);
		assertFalse(((Spinner) edit.findViewById(R.id.sel_items)).isEnabled());
		back(edit);
		// Rows are sorted by name. Night keeps its comment, factor 1.00 read back as 1.0, overtime
		// 1, active 0 and project 1. Travel never got a comment, so it shows null, with factor
		// 0.5, overtime 0, active 1 and no project.
		assertEquals("Night|late|1.0|1|0|1;Travel|null|0.5|0|1|null", userTypes(list));

		// The list puts the inactive type first.
		TestSupport.idle();
		// Five seeded types plus Night and Travel make 7.
		assertEquals("7", text(list, R.id.lbl_count_value));
		assertEquals("Night", row(list, 0, R.id.text_1x1));
		assertEquals("late", row(list, 0, R.id.text_2x1));
		assertFalse(((CheckBox) rowView(list, 0).findViewById(R.id.text_3x1_check)).isChecked());

		// A seeded type changes only "active": its other fields are locked, and a name set anyway
		// is not stored.
		edit = open(list, 1);
		assertEquals("Work time", text(edit, R.id.time_type_name));
		assertFalse(edit.findViewById(R.id.time_type_name).isEnabled());
		assertFalse(edit.findViewById(R.id.time_type_factor).isEnabled());
		type(edit, R.id.time_type_name, "Renamed");
		check(edit, R.id.time_type_active, false);
		back(edit);
		// The stored name keeps its seeded value despite the typed "Renamed". Only tt_is_active
		// changed, to 0.
		assertEquals("tt_worktime_name|1.0|0", seeded(list, 1));

		// The own type opens with its values and is edited.
		edit = open(list, id(list, "Night"));
		assertEquals("1.00", text(edit, R.id.time_type_factor));
		assertTrue(((CheckBox) edit.findViewById(R.id.time_type_overtime)).isChecked());
		assertFalse(((CheckBox) edit.findViewById(R.id.time_type_active)).isChecked());
		assertTrue(((CheckBox) edit.findViewById(R.id.time_type_project)).isChecked());
		check(edit, R.id.time_type_active, true);
		type(edit, R.id.time_type_factor, "1.25");
		back(edit);
		assertEquals("Night|late|1.25|1|1|1;Travel|null|0.5|0|1|null", userTypes(list));

		// Delete removes an own type; a seeded type stays.
		TestSupport.idle();
		// Types are deleted by id, because list positions shift with the sort order and with each
		// edit.
		deleteType(list, id(list, "Travel"));
		// Id 2 is seeded: the delete leaves it in place, as the next assertion shows.
		deleteType(list, 2);
		assertEquals("Night|late|1.25|1|1|1", userTypes(list));
		assertEquals("tt_overtime_name|1.0|1", seeded(list, 2));
		assertEquals("6", text(list, R.id.lbl_count_value));
	}

	/** Opens the type with the id (a tap on its row), or a new one for -1 (the New button). */
	private static TimeTypeEditActivity open(Activity list, long id) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		if (id < 0)
			list.findViewById(R.id.cmd_new_time_type).performClick();
		else
			shadowOf(lv).performItemClick(position(lv, id));
		Intent intent = shadowOf(list).getNextStartedActivity();
		// The New button passes id -200, while a row tap passes that row's id. The intent is
		// checked before the editor is started with it.
		assertEquals(id < 0 ? -200L : id, intent.getLongExtra("id", 0));
		return TestSupport.start(TimeTypeEditActivity.class, intent);
	}

	/**
	 * Scans the adapter for the row whose item id matches and returns its position. If no row
	 * matches, an AssertionError naming the id is thrown.
	 */
	private static int position(ListView lv, long id) {
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemIdAtPosition(i) == id)
				return i;
		throw new AssertionError("no row " + id);
	}

	private static void deleteType(Activity list, long id) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// The delete helper receives the row's offset from the first visible position rather than
		// its adapter position.
		ProjectListActivityTest.delete(list, position(lv, id) - lv.getFirstVisiblePosition());
	}

	/**
	 * Reads the _id of the type whose tt_name equals the given name, taken from the first row of
	 * the result.
	 */
	private static long id(Activity activity, String name) {
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
				new String[] { "_id" }, "tt_name =?", new String[] { name }, null);
		c.moveToFirst();
		long id = c.getLong(0);
		c.close();
		return id;
	}

	/**
	 * Only user-defined rows are selected, so the seeded types never appear in these strings.
	 */
	private static String userTypes(Activity activity) {
		return query(activity, new String[] { "tt_name", "tt_comment", "tt_factor", "tt_is_overtime", "tt_is_active", "pj_id" },
				"tt_is_user_definied = 1", null);
	}

	private static String seeded(Activity activity, long id) {
		return query(activity, new String[] { "tt_name", "tt_factor", "tt_is_active" }, "_id =?", new String[] { String.valueOf(id) });
	}

	private static String query(Activity activity, String[] columns, String where, String[] args) {
		StringBuilder out = new StringBuilder();
		// Sorting by tt_name keeps the joined string stable, for example Night before Travel.
		Cursor c = activity.getContentResolver().query(PreferenceContentProvider.CONTENT_URI_TIME_TYPE, columns, where, args, "tt_name");
		while (c.moveToNext()) {
			out.append(out.length() > 0 ? ";" : "");
			for (int i = 0; i < columns.length; i++)
				out.append(i > 0 ? "|" : "").append(c.getType(i) == Cursor.FIELD_TYPE_FLOAT ? String.valueOf(c.getDouble(i)) : c.getString(i));
		}
		c.close();
		return out.toString();
	}
}
