/*
 * Robolectric tests of RecordEditActivity as it is reached from a running EntryListActivity. setUp
 * seeds three records with EntryListActivityRecordsTest's helpers and builds the list. Each test
 * opens the editor from the intent the list started, with the list paused and stopped. It drives
 * the date and time pickers with touch events and uses the Save, Cancel and Delete menu items.
 * Results are read back through stored() from the records provider and through the list's rows
 * after restarting it.
 */
package de.briberix.android.worktime.ui;

import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.app;
import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.await;
import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.count;
import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.records;
import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.row;
import static de.briberix.android.worktime.ui.EntryListActivityRecordsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;

/** Issue 4: adding, editing and deleting a record in RecordEditActivity, reached from the list. */
@RunWith(RobolectricTestRunner.class)
public class RecordEditActivityRecordsTest {
	/**
	 * Kept for the whole test so the list can go to the background while the editor is open and be
	 * restarted afterwards.
	 */
	private ActivityController<EntryListActivity> _List;

	@Before
	public void setUp() throws Exception {
		// Preferences are reset with this setting; the assertions below expect durations in
		// hours:minutes, such as "0:45".
		EntryListActivityRecordsTest.freshPreferences("HourMinuteTimeSpan");
		EntryListActivityRecordsTest.seed();
		_List = Robolectric.buildActivity(EntryListActivity.class, new Intent(app(), EntryListActivity.class)).setup();
		// Waits until the list's count shows the three seeded records.
		await("3", () -> count(_List.get()));
	}

	/** Opens the edit screen from the started intent while the list goes to the background. */
	private RecordEditActivity openEdit() {
		// The intent the list's click or menu just started, read before the list is paused and
		// stopped as on a real screen change.
		Intent intent = shadowOf(_List.get()).getNextStartedActivity();
		_List.pause().stop();
		return TestSupport.start(RecordEditActivity.class, intent);
	}

	private RecordEditActivity openRow(int position) {
		shadowOf((ListView) _List.get().findViewById(android.R.id.list)).performItemClick(position);
		return openEdit();
	}

	private EntryListActivity backToList(String expectedCount) {
		// Restarting and resuming reloads the list; the wait ends once its count shows the
		// expected number.
		_List.restart().resume();
		await(expectedCount, () -> count(_List.get()));
		return _List.get();
	}

	/**
	 * A down and an up event at the same spot make a tap; idling lets the picker dialog it opens
	 * become the latest dialog.
	 */
	private static void touch(View field) {
		long now = SystemClock.uptimeMillis();
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		field.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
		TestSupport.idle();
	}

	private static void pickTime(int hour, int minute) {
		// Reads the time picker the preceding touch or date picker opened; the positive button
		// commits the chosen time.
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
	}

	/** Touches a DateTimeEditText, then sets the date picker and the time picker that follows. */
	private static void pickDateTime(Activity a, int field, int year, int month, int day, int hour, int minute) {
		touch(a.findViewById(field));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months are zero-based as in DatePickerDialog: 5 means June, so (2024, 5, 3) is shown and
		// stored as 2024-06-03.
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		pickTime(hour, minute);
	}

	private static Spinner spinner(Activity a, int fragment) {
		return (Spinner) a.findViewById(fragment).findViewById(R.id.sel_items);
	}

	private static String selected(Activity a, int fragment) {
		return ((TextView) spinner(a, fragment).getSelectedView().findViewById(R.id.line1)).getText().toString();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The stored columns of a record: project, time type, start, end, pause, comment. */
	private static String stored(long id) {
		Cursor c = app().getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD, null, "_id=?", new String[] { String.valueOf(id) }, null);
		try {
			if (!c.moveToFirst())
				return "none";
			StringBuilder b = new StringBuilder();
			for (String column : new String[] { "pj_id", "tt_id", "tr_start_time", "tr_end_time", "tr_pause_duration", "tr_comment" })
				b.append(b.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
			return b.toString();
		} finally {
			c.close();
		}
	}

	@Test
	public void addRecordWithProjectTypeAndPickedTimesShowsInTheList() throws Exception {
		// Time types are inserted straight into the database: an active and an inactive one for
		// project 2 and an active one for project 3.
		SQLiteDatabase db = new DbHelper(app()).getWritableDatabase();
		long own = insertTimeType(db, 2, "Second only", 1);
		insertTimeType(db, 2, "Second retired", 0);
		insertTimeType(db, 3, "Empty only", 1);
		db.close();
		// With the list filtered to project 2, only one of the seeded records remains.
		EntryListActivityRecordsTest.chooseProject(_List.get(), 2);
		await("1", () -> count(_List.get()));

		shadowOf(_List.get()).clickMenuItem(R.id.mnu_new_entry);
		RecordEditActivity edit = openEdit();
		Spinner types = spinner(edit, R.id.frag_time_type_spinner);
		// Five types before the project changes, six after selecting "Second". The one extra, at
		// position 5, is the active "Second only" row.
		await("5", () -> String.valueOf(types.getCount()));
		spinner(edit, R.id.frag_project_spinner).setSelection(1);
		await("6", () -> String.valueOf(types.getCount()));
		assertEquals(own, types.getItemIdAtPosition(5));
		types.setSelection(5);
		TestSupport.idle();
		pickDateTime(edit, R.id.er_start_time, 2024, 5, 3, 8, 15);
		pickDateTime(edit, R.id.er_end_time, 2024, 5, 3, 17, 0);
		// shown() separates date and time with "|"; the edit field shows them separated by a
		// space.
		assertEquals(shown("2024-06-03T08:15").replace('|', ' '), text(edit, R.id.er_start_time));
		touch(edit.findViewById(R.id.er_pause_duration));
		pickTime(0, 45);
		assertEquals("0:45", text(edit, R.id.er_pause_duration));
		((TextView) edit.findViewById(R.id.er_comment)).setText("new one");

		shadowOf(edit).clickMenuItem(R.id.mnu_save);
		assertTrue(edit.isFinishing());
		// The new record gets id 4 after the three seeded ones; the 45-minute pause is stored as
		// 2700 seconds.
		assertEquals("2|" + own + "|2024-06-03T08:15|2024-06-03T17:00|2700|new one", stored(4));

		EntryListActivity list = backToList("2");
		// The June record is listed first; 8:45 is 17:00 minus 8:15, and the pause appears
		// separately as 0:45.
		assertEquals(shown("2024-06-03T08:15") + "|" + shown("2024-06-03T17:00") + "|Second|Second only|8:45|0:45", row(list, 0));
	}

	/**
	 * Inserts directly into time_type and returns the new row id; insertOrThrow raises an
	 * exception instead of returning -1.
	 */
	private static long insertTimeType(SQLiteDatabase db, long project, String name, int active) {
		ContentValues v = new ContentValues();
		v.put("pj_id", project);
		v.put("tt_name", name);
		v.put("tt_factor", 1.0);
		v.put("tt_is_active", active);
		return db.insertOrThrow("time_type", null, v);
	}

	/**
	 * A record with a start but no end is refused: the editor stays open and the record count
	 * stays at three.
	 */
	@Test
	public void recordWithoutEndIsNotSaved() throws Exception {
		shadowOf(_List.get()).clickMenuItem(R.id.mnu_new_entry);
		RecordEditActivity edit = openEdit();
		pickDateTime(edit, R.id.er_start_time, 2024, 5, 3, 8, 15);
		((TextView) edit.findViewById(R.id.er_comment)).setText("no end");

		shadowOf(edit).clickMenuItem(R.id.mnu_save);
		assertFalse(edit.isFinishing());
		assertEquals(3, records(null));
	}

	@Test
	public void editShowsTheRecordSavesOnlyChangesAndCancelKeepsIt() throws Exception {
		// List position 2 shows record 1, the one with comment "a" on 2024-05-06.
		RecordEditActivity edit = openRow(2);
		await("a", () -> text(edit, R.id.er_comment));
		await("Default project", () -> selected(edit, R.id.frag_project_spinner));
		await("Work time", () -> selected(edit, R.id.frag_time_type_spinner));
		assertEquals(shown("2024-05-06T08:00").replace('|', ' '), text(edit, R.id.er_start_time));
		assertEquals(shown("2024-05-06T16:30").replace('|', ' '), text(edit, R.id.er_end_time));
		assertEquals("0:30", text(edit, R.id.er_pause_duration));

		// Nothing changed: Save keeps the screen open.
		shadowOf(edit).clickMenuItem(R.id.mnu_save);
		assertFalse(edit.isFinishing());

		// The comment changes elsewhere meanwhile; only the pause edited here is written.
		ContentValues elsewhere = new ContentValues();
		elsewhere.put("tr_comment", "elsewhere");
		app().getContentResolver().update(RecordsContentProvider.CONTENT_URI_TIME_RECORD, elsewhere, "_id=1", null);
		touch(edit.findViewById(R.id.er_pause_duration));
		pickTime(0, 15);
		shadowOf(edit).clickMenuItem(R.id.mnu_save);
		assertTrue(edit.isFinishing());
		// The pause of 0:15 is written as 900 seconds while the outside comment survives, so
		// saving writes only the fields edited on screen.
		assertEquals("1|1|2024-05-06T08:00|2024-05-06T16:30|900|elsewhere", stored(1));

		EntryListActivity list = backToList("3");
		// The last ten characters are the duration and pause: 16:30 minus 08:00 gives 8:30,
		// followed by the new 0:15.
		await("|8:30|0:15", () -> row(list, 2).substring(row(list, 2).length() - 10));
		// Position 1 shows record 2, comment "b", on project "Second".
		RecordEditActivity other = openRow(1);
		await("b", () -> text(other, R.id.er_comment));
		await("Second", () -> selected(other, R.id.frag_project_spinner));
		spinner(other, R.id.frag_project_spinner).setSelection(0);
		TestSupport.idle();
		((TextView) other.findViewById(R.id.er_comment)).setText("dropped");
		shadowOf(other).clickMenuItem(R.id.mnu_cancel);
		assertTrue(other.isFinishing());
		// Cancel discards both the project change and the new comment; the stored row is the
		// seeded one.
		assertEquals("2|1|2024-05-07T09:00|2024-05-07T12:00|0|b", stored(2));
	}

	@Test
	public void deleteInTheEditScreenRemovesTheRecord() throws Exception {
		RecordEditActivity edit = openRow(1);
		await("b", () -> text(edit, R.id.er_comment));

		shadowOf(edit).clickMenuItem(R.id.mnu_delete);
		assertTrue(edit.isFinishing());
		assertEquals("Erflgreich gel\u00f6scht!", ShadowToast.getTextOfLatestToast());
		assertEquals("none", stored(2));
		assertEquals(2, records(null));

		EntryListActivity list = backToList("2");
		// After record 2 on "Second" is deleted, both remaining rows are on the default project.
		assertTrue(row(list, 0).contains("|Default project|") && row(list, 1).contains("|Default project|"));
	}
}
