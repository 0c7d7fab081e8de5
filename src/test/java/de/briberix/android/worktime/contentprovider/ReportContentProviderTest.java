package de.briberix.android.worktime.contentprovider;

import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.assertRejected;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.column;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.id;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.insert;
import static de.briberix.android.worktime.contentprovider.PreferenceContentProviderTest.values;
import static de.briberix.android.worktime.contentprovider.ReportContentProvider.*;
import static de.briberix.android.worktime.contentprovider.RecordsContentProvider.*;
import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	@Test
	public void reportsAndActiveReportsKeepTheSeededReports() {
		Uri reports = CONTENT_URI_REPORT;
		Uri active = CONTENT_URI_ACTIVE_REPORT;
		long mine = insert(reports, "rt_id", 1, "rp_name", "Mine", "rp_is_active", 0);
		long forced = insert(active, "rt_id", 1, "rp_name", "Forced", "rp_is_active", 0);
		assertEquals("1,2,3,4," + mine + "," + forced, column(reports, "_id", null));

		assertEquals("1,2,3,4," + forced, column(active, "_id", null));
		assertEquals("", column(id(active, mine), "_id", null));
		assertEquals(CONTENT_ITEM_TYPE_REPORT, resolver.getType(id(active, 1)));

		// a seeded report keeps its name, but can be switched off
		assertEquals(0, resolver.update(id(reports, 1), values("rp_name", "Renamed"), null, null));
		assertEquals(1, resolver.update(id(active, 1), values("rp_name", "Renamed", "rp_is_active", 0), null, null));
		assertEquals("rp_day_worktime_name", column(id(reports, 1), "rp_name", null));
		assertEquals("2,3,4," + forced, column(active, "_id", null));
		assertEquals(2, resolver.delete(reports, null, null));
		assertEquals("1,2,3,4", column(reports, "_id", null));

		assertRejected(() -> resolver.query(active, new String[] { "rs_order" }, null, null, null));
		assertRejected(() -> resolver.query(Uri.withAppendedPath(reports, "abc"), null, null, null, null));
	}

	@Test
	public void reportDataTypesSelectsTemplatesAndDynamicValues() {
		for (String day : new String[] { "2024-05-06", "2024-05-07", "2024-05-07" }) {
			insert(CONTENT_URI_TIME_RECORD, "pj_id", 1, "tt_id", 1, "tr_start_time", day + "T08:00", "tr_end_time", day + "T10:00");
		}
		// report 1 sums the work time per day on the data database
		assertEquals("14400,7200", column(CONTENT_URI_REPORT_DATA, null, "_id =? AND rt_id <>3", "1"));

		assertEquals("rt_select_name,rt_distinct_select_name,rt_single_name", column(CONTENT_URI_REPORT_TYPE, "rt_name", null));
		assertEquals("SELECT DISTINCT ?", column(id(CONTENT_URI_REPORT_TYPE, 2), "rt_sql", null));
		assertEquals("rc_vrb_start_year_as_name,rc_vrb_start_month_as_name,rc_vrb_start_day_as_name,rc_vrb_duration_as_name", column(CONTENT_URI_REPORT_SELECT, "rc_column_as_name", "rp_id =?", "1"));
		assertEquals("trp_worktime_a_day_name", column(id(CONTENT_URI_TEMPLATE_REPORT, 3), "trp_name", null));
		assertEquals(10, resolver.query(CONTENT_URI_TEMPLATE_REPORT, null, null, null, null).getCount());
		assertEquals("dv_today_name", column(id(CONTENT_URI_DYNAMIC_VALUE, 1), "dv_name", null));
		assertEquals(18, resolver.query(CONTENT_URI_DYNAMIC_VALUE, null, null, null, null).getCount());

		assertRejected(() -> resolver.query(CONTENT_URI_DYNAMIC_VALUE, new String[] { "dv_ready_condition" }, null, null, null));
		assertRejected(() -> resolver.update(CONTENT_URI_REPORT_TYPE, values("rt_name", "x"), null, null));
	}
}
