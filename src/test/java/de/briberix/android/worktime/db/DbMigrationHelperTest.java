/*
 * Exercises DbHelper's upgrade of worktimedb.db to version 13 from versions 7 through 12. Each
 * test writes a database with an old schema where DbHelper opens it and stamps it with the old
 * version. Opening through DbHelper then runs the upgrade, and the test checks the migrated rows,
 * the rebuilt views, the dropped old objects, the moved preferences and the AES-encrypted backup
 * written during the upgrade. Version 6 is refused with an IllegalArgumentException. writeOld,
 * rows and backupHead are public static helpers.
 */
package de.briberix.android.worktime.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.briberix.android.worktime.TestSupport;
import de.briberix.android.worktime.prefs.AppPreferenceActivity;
import de.briberix.android.worktime.prefs.PreferenceHolder;

import java.io.File;
import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class DbMigrationHelperTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The preferences the upgrade reads the old settings from and writes the new ones to.
	 */
	private final SharedPreferences prefs = AppPreferenceActivity.getAppPreferences(app);
	/**
	 * The key and IV backupHead decrypts the update backups with. They must match what the upgrade
	 * encrypts with, or decryption fails or gives other bytes than the SQLite header.
	 */
	private static final String KEY = "REPLACE_WITH_32_BYTE_AES_KEY____", IV = "KSdiSJdSp(7&87as";

	/** Writes a database of the given version where the app's helper opens it. */
	public static void writeOld(String name, int version, String... ddl) throws Exception {
		// PreferenceHolder otherwise keeps a context from an earlier test, so the upgrade would
		// not read this test's preferences.
		TestSupport.forgetPreferenceHolder();
		File file = RuntimeEnvironment.getApplication().getDatabasePath(name);
		// The databases directory may not exist yet in a new app, and openOrCreateDatabase does
		// not create it.
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		for (String sql : ddl) {
			old.execSQL(sql);
		}
		// setVersion writes SQLite's user_version. SQLiteOpenHelper compares it with its own
		// version to call onUpgrade, and an empty ddl gives an empty file of that version.
		old.setVersion(version);
		old.close();
	}

	/** Writes worktimedb.db of the given version, then opens it through DbHelper. */
	private SQLiteDatabase upgrade(int version, String... ddl) throws Exception {
		writeOld("worktimedb.db", version, ddl);
		SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
		// Every upgrade must end at version 13.
		assertEquals(13, db.getVersion());
		return db;
	}

	/**
	 * Columns are joined with "|" and rows with ";". getString returns null for SQL NULL, and
	 * StringBuilder writes it as "null".
	 */
	public static String rows(SQLiteDatabase db, String sql) {
		Cursor cursor = db.rawQuery(sql, null);
		StringBuilder text = new StringBuilder();
		while (cursor.moveToNext()) {
			text.append(text.length() == 0 ? "" : ";");
			for (int i = 0; i < cursor.getColumnCount(); i++) {
				text.append(i == 0 ? "" : "|").append(cursor.getString(i));
			}
		}
		cursor.close();
		return text.toString();
	}

	/** The head of the AES encrypted backup, decrypted. */
	public static String backupHead(String exportPath, String name, String key, String iv) throws Exception {
		File backup = new File(new File(Environment.getExternalStorageDirectory(), exportPath), name);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"), new IvParameterSpec(iv.getBytes("UTF-8")));
		// The first 15 bytes of a SQLite file read "SQLite format 3", so a correct decryption
		// shows the backup holds a database file.
		return new String(cipher.doFinal(Files.readAllBytes(backup.toPath())), 0, 15, "UTF-8");
	}

	@Test
	public void upgradesVersion7RecordsAndMovesPauseWorkTimeAndExportPreferences() throws Exception {
		// Old-style preferences: the keys the upgrade is expected to move or remove, plus the
		// values it turns into pause and work time rows.
		prefs.edit().putString("export_path", "old/export").putInt("pause_threshold_int", 360).putInt("pause_default_duration_int", 30)
				.putString("working_time_type", "7").putInt("monday_time_int", 420).putInt("saturday_time_int", 240)
				.putString("duration_display_format", "2").commit();
		SQLiteDatabase db = upgrade(7,
				"CREATE TABLE time_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, start_time TEXT NOT NULL, end_time TEXT, pause_time INTEGER NOT NULL DEFAULT 0)",
				"INSERT INTO time_records VALUES (4, '2024-05-06T08:00', '2024-05-06T16:30', 30)",
				"INSERT INTO time_records VALUES (9, '2024-05-07T08:00', null, 0)");

		// Both records get project 1 and time type 1, and the pause is multiplied by 60: 30
		// becomes 1800.
		assertEquals("4|1|1|1800;9|1|1|0", rows(db, "SELECT _id, pj_id, tt_id, tr_pause_duration FROM time_record"));
		// The pause threshold of 360 becomes pg_start 21600 (360 × 60), and the default pause of
		// 30 becomes a duration of 1800.
		assertEquals("1|21600|82800|1800|1", rows(db, "SELECT pj_id, pg_start, pg_end, pg_duartion, pg_active FROM pause_graduation"));
		assertEquals("1|1|wt_type_weekday|1", rows(db, "SELECT pj_id, wtd_type, wtd_type_name, wtd_active FROM work_time_definition"));
		// Monday 420 becomes 25200 and Saturday 240 becomes 14400 (× 60). Tuesday to Friday, which
		// are not set, come out as 28800, and Sunday as 0.
		assertEquals("0|0;1|25200;2|28800;3|28800;4|28800;5|28800;6|14400", rows(db, "SELECT wt_weekday, wt_worktime FROM work_time ORDER BY wt_weekday"));
		// Only record 4 is finished: 08:00 to 16:30 is 30600 seconds, minus the 1800 pause, gives
		// 28800.
		assertEquals("28800", rows(db, "SELECT vtr_duration FROM view_records"));

		assertEquals("old/export", prefs.getString("str_export_path", null));
		assertFalse(prefs.contains("export_path") || prefs.contains("working_time_type") || prefs.contains("pause_threshold_int"));
		// The display format "2" is stored under its new key as MinuteTimeSpan.
		assertEquals("MinuteTimeSpan", prefs.getString(PreferenceHolder.DURATION_FORMAT, null));
		// The backup carries the old version in its name and is written under the old export path.
		assertEquals("SQLite format 3", backupHead("old/export", "UpdateBackup_V7_worktimedb.db", KEY, IV));
	}

	@Test
	public void upgradesVersions8And9EntryTypesAndDailyWorkTimeButNotVersion6() throws Exception {
		for (int version = 8; version <= 9; version++) {
			// Each round deletes the previous round's database, so writeOld starts from an empty
			// file for version 8 and then for version 9.
			app.deleteDatabase("worktimedb.db");
			prefs.edit().putString("working_time_type", "0").putInt("working_day_time_int", 450).commit();
			SQLiteDatabase db = upgrade(version,
					"CREATE TABLE entry_type (_id INTEGER PRIMARY KEY, name TEXT)",
					"CREATE TABLE time_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, entry_type_id INTEGER NOT NULL, start_time TEXT NOT NULL,"
							+ " end_time TEXT, pause_time INTEGER NOT NULL DEFAULT 0, comment TEXT)",
					"CREATE INDEX idx_start ON time_records (start_time)",
					"INSERT INTO time_records VALUES (1, 0, '2024-05-06T08:00', '2024-05-06T12:00', 15, 'work'), (2, 1, '2024-05-07T00:00', '2024-05-07T23:59', 0, 'holiday'),"
							+ " (3, 2, '2024-05-08T00:00', '2024-05-08T23:59', 0, null), (4, 3, '2024-05-09T08:00', '2024-05-09T10:00', 0, null)");

			// Entry types map to time types 0→1, 1→5, 2→4 and 3→3. The pause of 15 becomes 900,
			// and comments are kept, null included.
			assertEquals("1|1|900|work;2|5|0|holiday;3|4|0|null;4|3|0|null", rows(db, "SELECT _id, tt_id, tr_pause_duration, tr_comment FROM time_record"));
			// The daily work time type 0 becomes one per-day definition (-1) whose single work
			// time is 450 × 60 = 27000.
			assertEquals("-1|wt_type_day|-1|27000", rows(db, "SELECT wtd_type, wtd_type_name, wt_weekday, wt_worktime FROM work_time_definition wtd JOIN work_time wt ON wt.wtd_id = wtd._id"));
			// Here no pause preferences are set and no graduation is made.
			assertEquals("0", rows(db, "SELECT COUNT(*) FROM pause_graduation"));
			assertEquals("", rows(db, "SELECT name FROM sqlite_master WHERE name IN ('time_records', 'entry_type', 'idx_start')"));
			// With no export path preference set, the backup lands under export/briberix.
			assertEquals("SQLite format 3", backupHead("export/briberix", "UpdateBackup_V" + version + "_worktimedb.db", KEY, IV));
			db.close();
		}
		app.deleteDatabase("worktimedb.db");
		writeOld("worktimedb.db", 6, "CREATE TABLE time_records (_id INTEGER PRIMARY KEY)");
		try {
			// Version 6 has no upgrade path, so opening it throws, with a message naming the
			// version.
			new DbHelper(app).getWritableDatabase();
			fail("version 6 upgraded");
		} catch (IllegalArgumentException expected) {
			assertEquals("Upgrade from DB Version 6 is not supported!", expected.getMessage());
		}
	}

	@Test
	public void upgradesVersion10UserDefinedProjectsTimeTypesPausesAndRecords() throws Exception {
		SQLiteDatabase db = upgrade(10,
				"CREATE TABLE projects (_id INTEGER PRIMARY KEY, pj_name TEXT UNIQUE, pj_comment TEXT, pj_address TEXT, pj_is_user_definied INTEGER, pj_is_active INTEGER)",
				"CREATE TABLE time_type (_id INTEGER PRIMARY KEY, pj_id INTEGER, tt_name TEXT UNIQUE, tt_comment TEXT, tt_factor REAL, tt_is_overtime INTEGER,"
						+ " tt_is_user_definied INTEGER, tt_is_active INTEGER)",
				"CREATE TABLE pause_graduation (_id INTEGER PRIMARY KEY, pj_id INTEGER, pg_start INTEGER, pg_end INTEGER, pg_duartion INTEGER)",
				"CREATE TABLE time_record (_id INTEGER PRIMARY KEY, pj_id INTEGER, tt_id INTEGER, tr_start_time TEXT, tr_end_time TEXT, tr_pause_duration INTEGER, tr_comment TEXT)",
				"CREATE VIEW view_time_type AS SELECT tt.*, pj.pj_name AS pj_name FROM time_type tt LEFT OUTER JOIN projects pj ON pj._id = tt.pj_id",
				"CREATE INDEX idx_time_record_start ON time_record (tr_start_time)",
				"INSERT INTO projects VALUES (1, 'pj_default_name', null, null, 0, 1), (2, 'Client', 'c', 'Street 1', 1, 1), (3, 'Old', null, null, 1, 0)",
				"INSERT INTO time_type VALUES (1, null, 'tt_worktime_name', null, 1.0, 0, 0, 1), (6, 2, 'Standby', 's', 0.5, 1, 1, 1),"
						+ " (7, null, 'Night', null, 1.5, 0, 1, 0)",
				"INSERT INTO pause_graduation VALUES (1, 1, 21600, 32400, 1800), (2, 2, 32400, 82800, 2700)",
				"INSERT INTO time_record VALUES (1, 2, 6, '2024-05-06T08:00', '2024-05-06T10:00', 0, 'standby'),"
						+ " (2, 1, 7, '2024-05-07T20:00', '2024-05-07T22:00', 600, null)");

		// Projects keep their ids, names, user flags and active flags.
		assertEquals("1|pj_default_name|0|1;2|Client|1|1;3|Old|1|0", rows(db, "SELECT _id, pj_name, pj_is_user_definied, pj_is_active FROM projects"));
		// User-defined time types above the seeded ids 1 to 5 keep their project, factor, overtime
		// flag and active flag.
		assertEquals("6|2|Standby|0.5|1|1|1;7|null|Night|1.5|0|1|0", rows(db, "SELECT _id, pj_id, tt_name, tt_factor, tt_is_overtime, tt_is_user_definied, tt_is_active FROM time_type WHERE _id > 5"));
		// Graduations from version 10 have no active column and become active.
		assertEquals("1|21600|1800|1;2|32400|2700|1", rows(db, "SELECT pj_id, pg_start, pg_duartion, pg_active FROM pause_graduation"));
		// the standby record counts as overtime, the night record as work time
		assertEquals("Client|0|3600;pj_default_name|9900|0", rows(db, "SELECT pj_name, vbr_duration, vbr_overtime_duration FROM view_base_record ORDER BY _id"));
		// No temp_ tables used during the copy are left behind, and the old start index is
		// dropped.
		assertEquals("", rows(db, "SELECT name FROM sqlite_master WHERE name LIKE 'temp_%' OR name = 'idx_time_record_start'"));
	}

	@Test
	public void upgradesVersion11BaseRecordViewToTheCurrentWeek() throws Exception {
		writeOld("worktimedb.db", 11);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("worktimedb.db"), null);
		// onCreate builds the current schema in the file stamped with version 11. The week
		// expression is then swapped back to look like version 11.
		new DbHelper(app).onCreate(old);
		// version 11 counted the week as the plain %W of the start
		String view = rows(old, "SELECT sql FROM sqlite_master WHERE name = 'view_base_record'");
		// This cuts out the current week expression, from its CAST up to its alias, so it can be
		// replaced.
		String week = view.substring(view.indexOf("CAST ( ( STRFTIME('%j'"), view.indexOf(" AS vbr_start_week,"));
		old.execSQL("DROP VIEW view_base_record");
		old.execSQL(view.replace(week, "CAST ( STRFTIME('%W', tr.tr_start_time) AS INTEGER )"));
		old.execSQL("INSERT INTO time_record (pj_id, tt_id, tr_start_time, tr_end_time) VALUES (1, 1, '2025-03-10T08:00', '2025-03-10T16:00'),"
				+ " (1, 1, '2025-03-17T08:00', '2025-03-17T12:00')");
		// Under the old expression, 2025-03-10 counts as week 10 and 2025-03-17 as week 11.
		assertEquals("10;11", rows(old, "SELECT vbr_start_week FROM view_base_record"));
		old.close();

		SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
		assertEquals(13, db.getVersion());
		// After the upgrade, the same days read as ISO weeks 11 and 12.
		assertEquals("11;12", rows(db, "SELECT vbr_start_week FROM view_base_record"));
		// The week report sums per ISO week: 8 hours (28800) in week 11 and 4 hours (14400) in
		// week 12.
		assertEquals("2025|11|28800;2025|12|14400", rows(db, "SELECT vbr_start_week_year, vbr_start_week, vbrp_duration FROM view_base_week_report ORDER BY vbr_start_week"));
	}

	@Test
	public void upgradesVersion12ViewsToIsoWeeksAndWorkingDaysWithOvertime() throws Exception {
		writeOld("worktimedb.db", 12);
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("worktimedb.db"), null);
		new DbHelper(app).onCreate(old);
		// version 12 took the week year from the calendar and the working day from any row of the day
		String records = rows(old, "SELECT sql FROM sqlite_master WHERE name = 'view_base_record'");
		String reports = rows(old, "SELECT sql FROM sqlite_master WHERE name = 'view_base_report'");
		old.execSQL("DROP VIEW view_base_record");
		// Both the ISO week year and the ISO week expression are replaced with the version 12
		// calendar forms.
		old.execSQL(records.replace("STRFTIME('%Y', tr.tr_start_time, '-3 days', 'weekday 4')", "STRFTIME('%Y', tr.tr_start_time)")
				.replace("( STRFTIME('%j', tr.tr_start_time, '-3 days', 'weekday 4') - 1 ) / 7 + 1",
						"STRFTIME('%W', tr.tr_start_time) + ( 1 - STRFTIME( '%W', STRFTIME('%Y', tr.tr_start_time) || '-01-04' ))"));
		old.execSQL("DROP VIEW view_base_report");
		// Without MAX, a day is a working day depending on whichever row of the day SQLite picks,
		// not on any of its rows.
		old.execSQL(reports.replace("MAX(ABS(", "(ABS("));
		old.execSQL("INSERT INTO time_record (pj_id, tt_id, tr_start_time, tr_end_time) VALUES (1, 1, '2020-12-31T08:00', '2020-12-31T17:00'),"
				+ " (1, 1, '2021-01-01T08:00', '2021-01-01T18:00'), (1, 2, '2024-12-30T16:00', '2024-12-30T17:00'), (1, 1, '2024-12-30T08:00', '2024-12-30T16:00')");
		// The old forms put 2021-01-01 in week 0 of 2021 and 2024-12-30 in week 53 of 2024.
		assertEquals("2020|53;2021|0;2024|53;2024|53", rows(old, "SELECT vbr_start_week_year, vbr_start_week FROM view_base_record"));
		old.close();

		SQLiteDatabase db = new DbHelper(app).getWritableDatabase();
		assertEquals(13, db.getVersion());
		// After the upgrade, both 2020-12-31 and 2021-01-01 fall in ISO week 53 of 2020, and
		// 2024-12-30 falls in week 1 of 2025.
		assertEquals("2020|53;2020|53;2025|1;2025|1", rows(db, "SELECT vbr_start_week_year, vbr_start_week FROM view_base_record"));
		// Each day gives one row, and 2024-12-30, with its work and overtime records, counts as a
		// working day.
		assertEquals("2020-12-31|1;2021-01-01|1;2024-12-30|1", rows(db, "SELECT vbr_start_date, vbrp_is_working_day FROM view_base_report ORDER BY vbr_start_date"));
	}
}
