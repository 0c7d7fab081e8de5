/*
 * Checks that ReportingDBHelper upgrades an old reporting database to version 5. Each test writes
 * an old file with the shared writeOld helper and opens it through the helper, which runs the
 * upgrade. It then compares query results flattened by rows, with rows joined by ';' and columns
 * by '|'.
 */
package de.briberix.android.worktime.db.reporting;

import static de.briberix.android.worktime.db.DbMigrationHelperTest.backupHead;
import static de.briberix.android.worktime.db.DbMigrationHelperTest.rows;
import static de.briberix.android.worktime.db.DbMigrationHelperTest.writeOld;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.briberix.android.worktime.prefs.AppPreferenceActivity;
import de.briberix.android.worktime.prefs.PreferenceHolder;

@RunWith(RobolectricTestRunner.class)
public class ReportDbMigrationHelperTest {
	/**
	 * Robolectric's application, which supplies both the database path and the preferences the
	 * helper reads.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void upgradesVersion3SelectsOfTemplateReportsAndBacksUpTheOldFile() throws Exception {
		// Set before the upgrade runs, because the upgrade writes its backup copy below this path,
		// where backupHead later looks.
		AppPreferenceActivity.getAppPreferences(app).edit().putString(PreferenceHolder.EXPORT_PATH, "reports/backup").commit();
		// Version 3 data: reports 1, 5, 6 and 7 use template reports 3, 8, 9 and 8, and
		// report_select holds one to four selects for each.
		writeOld("wtt_reporting.db", 3,
				"CREATE TABLE report (_id INTEGER PRIMARY KEY AUTOINCREMENT, rt_id INTEGER NOT NULL, trp_id INTEGER, rp_name TEXT NOT NULL, rt_sql TEXT)",
				"CREATE TABLE report_select (_id INTEGER PRIMARY KEY AUTOINCREMENT, rp_id INTEGER NOT NULL, cf_id INTEGER, rc_id INTEGER NOT NULL,"
						+ " rs_as_name TEXT, rs_order INTEGER NOT NULL DEFAULT 0, rs_display_format TEXT NOT NULL DEFAULT 'NONE')",
				"CREATE TABLE template_report_select (_id INTEGER PRIMARY KEY AUTOINCREMENT, trp_id INTEGER NOT NULL, cf_id INTEGER, rc_id INTEGER NOT NULL,"
						+ " trs_order INTEGER NOT NULL DEFAULT 0)",
				"INSERT INTO template_report_select VALUES (1, 9, 4, 10, 1)",
				"INSERT INTO report VALUES (1, 1, 3, 'Day', 'SELECT 1'), (5, 1, 8, 'Month A', 'SELECT 5'), (6, 1, 9, 'Year', null), (7, 1, 8, 'Month B', 'SELECT 7')",
				"INSERT INTO report_select (_id, rp_id, cf_id, rc_id, rs_order, rs_display_format) VALUES (1, 1, null, 4, 1, 'NONE'),"
						+ " (10, 5, null, 4, 1, 'NONE'), (11, 5, null, 6, 2, 'NONE'), (12, 5, null, 8, 3, 'NONE'), (13, 5, 4, 11, 4, 'MEDIUM'),"
						+ " (14, 7, null, 4, 1, 'NONE'), (15, 7, 4, 11, 2, 'MEDIUM'), (16, 6, 4, 10, 1, 'MEDIUM')");
		// Opening the version 3 file through the helper runs the upgrade to version 5.
		SQLiteDatabase db = new ReportingDBHelper(app).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// Compared with the inserted rows, the rc_id 11 selects of reports 5 and 7 are gone, and
		// report 6 gains an rc_id 4 select at order 1 next to its rc_id 10 select.
		assertEquals("1|4|1;5|4|1;5|6|2;5|8|3;6|4|1;6|10|1;7|4|1", rows(db, "SELECT rp_id, rc_id, rs_order FROM report_select ORDER BY rp_id, rc_id"));
		// Every report's cached SQL is cleared, including the three that had some.
		assertEquals("null;null;null;null", rows(db, "SELECT rt_sql FROM report"));
		assertEquals("26", rows(db, "SELECT COUNT(*) FROM template_report_select"));
		// Template 9 now selects rc_id 4 before rc_id 10.
		assertEquals("4;10", rows(db, "SELECT rc_id FROM template_report_select WHERE trp_id = 9 ORDER BY trs_order"));

		// The backup is named after the old version and file name, and decrypting it yields a file
		// that starts with the SQLite header.
		assertEquals("SQLite format 3", backupHead("reports/backup", "ReportingUpdateBackup_V3_wtt_reporting.db", "REPLACE_WITH_32_BYTE_SECRET_KEY!", "REPLACE_16B_IV!!"));
	}

	@Test
	public void upgradesVersion4OperatorsAndDynamicValuesAndKeepsTheWhereRowsOfTheReports() throws Exception {
		// No statements are passed, so the version 4 file starts empty and the helper's own
		// onCreate then supplies its tables and seed rows.
		writeOld("wtt_reporting.db", 4);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("wtt_reporting.db"), null);
		new ReportingDBHelper(app).onCreate(old);
		// stand-ins for the SQL version 4 seeded and stored
		old.execSQL("UPDATE where_condition SET wc_sql = '<=?' WHERE _id = 8");
		old.execSQL("UPDATE dynamic_value SET dv_sql = 'old' WHERE _id IN (2, 10, 15)");
		old.execSQL("UPDATE report SET rt_sql = 'SELECT 1'");
		// Closed so that the helper below opens the file anew and runs the upgrade from version 4.
		old.close();

		SQLiteDatabase db = new ReportingDBHelper(app).getWritableDatabase();
		assertEquals(5, db.getVersion());
		// The condition '<=?' written above becomes '<=?1'.
		assertEquals("<=?1", rows(db, "SELECT wc_sql FROM where_condition WHERE _id = 8"));
		// All 18 dynamic values remain, and none still holds 'old'.
		assertEquals("18|0", rows(db, "SELECT COUNT(*), SUM(dv_sql = 'old') FROM dynamic_value"));
		assertEquals("null;null;null;null", rows(db, "SELECT rt_sql FROM report"));
		// The 6 report_where rows from onCreate survive the upgrade.
		assertEquals("6", rows(db, "SELECT COUNT(*) FROM report_where"));
	}
}
