/*
 * Exercises RecordsContentProvider: time records are written through the records URI and read back
 * through it and through the view_record URIs. The view adds the project name and a computed
 * duration, and its active variant hides records of inactive projects. The test also checks MIME
 * types, rejected calls and the change notification that a cursor on the active view receives.
 * Rows are built with the helpers of PreferenceContentProviderTest, and a second project is added
 * through PreferenceContentProvider.
 */
package de.briberix.android.worktime.contentprovider;

import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.assertRejected;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.column;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.id;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.insert;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.values;
import static de.briberix.android.worktime.contentprovider.RecordsContentProvider.*;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordsContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Every record uses time type 1. end may be null, which leaves the record open.
	 */
	private Uri record(long project, String start, String end, int pause, String comment) {
		return resolver.insert(CONTENT_URI_TIME_RECORD,
				values("pj_id", project, "tt_id", 1, "tr_start_time", start, "tr_end_time", end, "tr_pause_duration", pause, "tr_comment", comment));
	}

	@Test
	public void timeRecordsAreWrittenAndReadThroughRecordsAndViewUris() {
		long second = insert(CONTENT_URI_PROJECT, "pj_name", "Second");

		Uri first = record(1, "2024-05-06T08:00", "2024-05-06T12:00", 1800, "a");
		Uri other = record(second, "2024-05-07T08:00", "2024-05-07T09:00", 0, "b");
		assertNotNull(record(1, "2024-05-08T08:00", null, 0, "c"));

		assertEquals("a,b,c", column(CONTENT_URI_TIME_RECORD, "tr_comment", null));
		assertEquals("Second", column(other, "pj_name", null));

		assertEquals(1, resolver.update(other, values("tr_comment", "b2"), null, null));
		// The selection pj_id = 1 matches the first and the open record, hence 2. The record of
		// the second project already reads b2 from the update by id.
		assertEquals(2, resolver.update(CONTENT_URI_TIME_RECORD, values("tr_comment", "b2", "tr_pause_duration", 600), "pj_id = ?", new String[] { "1" }));

		// the view holds finished records only; the duration is end - start - pause
		assertEquals("b2,b2", column(CONTENT_URI_V_RECORD, "tr_comment", null));
		// 08:00 to 12:00 is 14400 seconds, minus the pause updated to 600, gives 13800.
		assertEquals("13800", column(Uri.withAppendedPath(CONTENT_URI_V_RECORD, first.getLastPathSegment()), "vtr_duration", null));

		// active/vrecords leaves out the records of an inactive project
		assertEquals(1, resolver.update(id(CONTENT_URI_PROJECT, second), values("pj_is_active", 0), null, null));
		assertEquals(first.getLastPathSegment(), column(CONTENT_URI_ACTIVE_V_RECORD, "_id", null));
		// The item URI of the view applies the same project filter, so the hidden record reads as
		// no rows.
		assertEquals("", column(Uri.withAppendedPath(CONTENT_URI_ACTIVE_V_RECORD, other.getLastPathSegment()), "_id", null));

		assertEquals(CONTENT_TYPE_V_RECORD, resolver.getType(CONTENT_URI_ACTIVE_V_RECORD));
		// An item URI of the view reports the cursor item base type with the view_record subtype.
		assertEquals(ContentResolver.CURSOR_ITEM_BASE_TYPE + "/view_record", resolver.getType(Uri.withAppendedPath(CONTENT_URI_V_RECORD, "1")));

		// Rejected in turn: a column the view does not expose, any insert into the view, and an id
		// that is not a number.
		assertRejected(() -> resolver.query(CONTENT_URI_V_RECORD, new String[] { "tt_id" }, null, null, null));
		assertRejected(() -> resolver.insert(CONTENT_URI_V_RECORD, values("tr_comment", "x")));
		assertRejected(() -> resolver.delete(Uri.withAppendedPath(CONTENT_URI_TIME_RECORD, "x"), null, null));

		// a cursor on the active view hears of each write to the records
		boolean[] told = { false };
		// notifyForDescendants is true, so changes under the active view URI also reach the
		// observer. The delete below goes to a records URI, so the provider must notify the view
		// as well. A null handler makes onChange run on the notifying thread, so the flag is set
		// before delete returns.
		resolver.registerContentObserver(CONTENT_URI_ACTIVE_V_RECORD, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				told[0] = true;
			}
		});
		assertEquals(1, resolver.delete(other, null, null));
		assertTrue(told[0]);
		// Only the two records of project 1 are left to delete.
		assertEquals(2, resolver.delete(CONTENT_URI_TIME_RECORD, null, null));
		assertEquals("", column(CONTENT_URI_TIME_RECORD, "_id", null));
	}
}
