/*
 * Exercises PreferenceContentProvider through the ContentResolver: projects, time types, pause
 * graduations, work time definitions and work times, each under its plain and its active URI. The
 * tests check the guarded seeded rows and the rows the *_all selections add. They also check that
 * unknown columns and paths are rejected. The static helpers build values, insert rows, read one
 * column back as a comma-joined string, append ids and expect IllegalArgumentException. The other
 * provider tests import these helpers.
 */
package de.briberix.android.worktime.contentprovider;

import static de.briberix.android.worktime.contentprovider.PreferenceContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/** Content values from name/value pairs. */
	static ContentValues values(Object... pairs) {
		// Arguments alternate name and value. Every value is stored as a String, so 0.5 is sent as
		// "0.5" and typing is left to the provider and SQLite. A null value stays null, and an odd
		// number of arguments throws on pairs[i + 1].
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2) {
			values.put((String) pairs[i], pairs[i + 1] == null ? null : String.valueOf(pairs[i + 1]));
		}
		return values;
	}

	static long insert(Uri uri, Object... pairs) {
		// parseId reads the new row's id from the last segment of the URI that insert returns.
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values(pairs)));
	}

	/** One column (the last one without a projection) of the rows a caller reads, joined with commas. */
	static String column(Uri uri, String column, String selection, String... args) {
		// With a column, only that column is asked for and rows are sorted by _id. With null there
		// is neither projection nor sort order, and the last column of the provider's default row
		// is read.
		Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, column == null ? null : new String[] { column },
				selection, args, column == null ? null : "_id");
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			// No rows give the empty string, which the tests use to show a row is hidden.
			text.append(text.length() == 0 ? "" : ",").append(cursor.getString(column == null ? cursor.getColumnCount() - 1 : 0));
		}
		cursor.close();
		return text.toString();
	}

	static Uri id(Uri uri, long id) {
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * fail throws an AssertionError, which the catch does not take, so a call the provider accepts
	 * fails the test.
	 */
	static void assertRejected(Runnable call) {
		try {
			call.run();
			fail("accepted");
		} catch (IllegalArgumentException expected) {
			// rejected as the provider checks it
		}
	}

	@Test
	public void projectsAndTimeTypesKeepTheirSeededRows() {
		Uri projects = CONTENT_URI_PROJECT;
		long office = insert(projects, "pj_name", "Office");
		long home = insert(CONTENT_URI_ACTIVE_PROJECT, "pj_name", "Home", "pj_is_active", 0);
		// The seeded project, row 1, stores a translation key as its name and comes before the
		// inserted rows.
		assertEquals("pj_default_name,Office,Home", column(projects, "pj_name", null));

		// the seeded project takes only the columns beside name and comment
		assertEquals(3, resolver.update(projects, values("pj_comment", "c", "pj_is_active", 1), null, null));
		assertEquals("pj_default_comment,c,c", column(projects, "pj_comment", null));
		assertEquals(1, resolver.update(id(projects, office), values("pj_is_active", 0), null, null));
		// Office is off now, so the active URI lists the seeded project and Home, which the update
		// over all three rows made active.
		assertEquals("1," + home, column(CONTENT_URI_ACTIVE_PROJECT, "_id", null));
		// The selection pj_all = 1 adds a row with _id -100 ahead of the real projects, yet pj_all
		// is rejected as a projection column below.
		assertEquals("-100,1," + office + "," + home, column(projects, "_id", "pj_all = 1"));
		// The seeded project cannot be deleted by id.
		assertEquals(0, resolver.delete(id(projects, 1), null, null));
		// Only Office is deleted; the OR branch of the caller's selection does not reach row 1.
		assertEquals(1, resolver.delete(projects, "pj_name = ? OR _id = 1", new String[] { "Office" }));
		assertEquals("pj_default_name,Home", column(projects, "pj_name", null));
		resolver.update(projects, values("pj_name", "Home"), "pj_name = ? OR _id = 1", new String[] { "Home" });
		assertEquals("pj_default_name,Home", column(projects, "pj_name", null));
		resolver.update(CONTENT_URI_ACTIVE_PROJECT, values("pj_name", "Away"), "pj_name = ? OR _id = 1", new String[] { "Home" });
		// The active URI applies the same guard: only Home becomes Away.
		assertEquals("pj_default_name,Away", column(projects, "pj_name", null));

		Uri types = CONTENT_URI_TIME_TYPE;
		long travel = insert(CONTENT_URI_ACTIVE_TIME_TYPE, "tt_name", "Travel", "tt_factor", 0.5, "pj_id", home, "tt_is_active", 0);
		assertEquals("Away", column(id(types, travel), "pj_name", null));
		// Updating seeded type 1 with only its name changes 0 rows. With tt_is_active added, one
		// row is written, but the name stays the key.
		assertEquals(0, resolver.update(id(types, 1), values("tt_name", "Renamed"), null, null));
		assertEquals(1, resolver.update(id(types, 1), values("tt_name", "Renamed", "tt_is_active", 0), null, null));
		assertEquals("tt_worktime_name", column(id(types, 1), "tt_name", null));
		// Travel was inserted through the active URI with tt_is_active 0 and is still listed as
		// active, so an insert there stores an active row. The same holds for the pause graduation
		// and the definition inserted through active URIs below.
		assertEquals("2,3,4,5," + travel, column(CONTENT_URI_ACTIVE_TIME_TYPE, "_id", null));
		assertEquals("-100,1,2,3,4,5," + travel, column(types, "_id", "tt_all = 1"));
		assertEquals(1, resolver.delete(types, "tt_name = ? OR _id = 1", new String[] { "Travel" }));
		assertEquals("1,2,3,4,5", column(types, "_id", null));

		// Each call is rejected: pj_all is not a projection column, pj_name is a joined column
		// that cannot be inserted, and "all" is no known path.
		assertRejected(() -> resolver.query(projects, new String[] { "pj_all" }, "pj_all = 1", null, null));
		assertRejected(() -> resolver.insert(types, values("tt_name", "X", "pj_name", "Home")));
		assertRejected(() -> resolver.query(Uri.withAppendedPath(projects, "all"), null, null, null, null));
	}

	@Test
	public void pauseGraduationsWorkTimeDefinitionsAndWorkTimes() {
		Uri pauses = CONTENT_URI_PAUSE_GRADUATION;
		long early = insert(pauses, "pj_id", 1, "pg_start", 21600, "pg_end", 32400, "pg_duartion", 1800, "pg_active", 0);
		long late = insert(CONTENT_URI_ACTIVE_PAUSE_GRADUATION, "pj_id", 1, "pg_start", 32400, "pg_end", 82800, "pg_duartion", 2700, "pg_active", 0);
		assertEquals(String.valueOf(late), column(CONTENT_URI_ACTIVE_PAUSE_GRADUATION, "_id", null));
		// Through the active URI the inactive early row is not found by id, so nothing is updated.
		// Through the plain URI the update goes through.
		assertEquals(0, resolver.update(id(CONTENT_URI_ACTIVE_PAUSE_GRADUATION, early), values("pg_duartion", 900), null, null));
		assertEquals(1, resolver.update(id(pauses, early), values("pg_duartion", 900), null, null));
		assertEquals("900,2700", column(pauses, "pg_duartion", null));
		// A delete with no selection through the active URI removes only the active row, late.
		assertEquals(1, resolver.delete(CONTENT_URI_ACTIVE_PAUSE_GRADUATION, null, null));
		assertEquals(String.valueOf(early), column(pauses, "_id", null));

		Uri definitions = CONTENT_URI_WORK_TIME_DEFINITION;
		long week = insert(definitions, "pj_id", 1, "wtd_type", 7, "wtd_type_name", "any");
		long day = insert(CONTENT_URI_ACTIVE_WORK_TIME_DEFINITION, "pj_id", 1, "wtd_type", -1, "wtd_type_name", "any", "wtd_active", 0);
		// The caller's "any" is replaced: type 7 stores wt_type_week and type -1 stores
		// wt_type_day.
		assertEquals("wt_type_week,wt_type_day", column(definitions, "wtd_type_name", null));
		assertEquals("pj_default_name", column(id(CONTENT_URI_ACTIVE_WORK_TIME_DEFINITION, day), "pj_name", null));
		assertEquals(1, resolver.update(id(definitions, day), values("wtd_active", 0), null, null));
		assertEquals(String.valueOf(week), column(CONTENT_URI_ACTIVE_WORK_TIME_DEFINITION, "_id", null));

		Uri times = CONTENT_URI_WORK_TIME;
		long monday = insert(times, "wtd_id", week, "wt_weekday", 1, "wt_worktime", 28800);
		insert(times, "wtd_id", week, "wt_weekday", 2, "wt_worktime", 28800);
		insert(times, "wtd_id", day, "wt_worktime", 21600);
		assertEquals(1, resolver.update(id(times, monday), values("wt_worktime", 25200), null, null));
		// The Monday row went from 28800 to 25200, and the Tuesday row of the same definition is
		// unchanged.
		assertEquals("25200,28800", column(times, "wt_worktime", "wtd_id = " + week));
		// work times go with their definition
		assertEquals(1, resolver.delete(id(definitions, week), null, null));
		assertEquals("21600", column(times, "wt_worktime", null));

		// Rejected in turn: a joined project column on insert, a definition column in a work time
		// projection, and an active path that work times do not have.
		assertRejected(() -> resolver.insert(definitions, values("pj_id", 1, "wtd_type", 1, "pj_name", "x")));
		assertRejected(() -> resolver.query(times, new String[] { "wtd_type" }, null, null, null));
		assertRejected(() -> resolver.query(Uri.parse("content://de.briberix.android.worktime.contentprovider.preferences/active/work_times"), null, null, null, null));
	}
}
