package de.briberix.android.worktime.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import de.briberix.android.worktime.base.WorkTimeType;
import de.briberix.android.worktime.prefs.AppPreferenceActivity;
import de.briberix.android.worktime.prefs.PreferenceHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DbMigrationHelper
{
	static final String SQL_DROP_ALL_INDEX = "SELECT 'DROP INDEX IF EXISTS ' || name || ';' FROM sqlite_master WHERE type = 'index' AND name NOT LIKE '%autoindex%'";
	static final String SQL_DROP_ALL_VIEWS = "SELECT 'DROP VIEW IF EXISTS ' || name || ';' FROM sqlite_master WHERE type = 'view'";
	static final String SQL_DROP_TEMP_TABLE = "DROP TABLE IF EXISTS temp_?";
	static final String SQL_RENAME_TABLE = "ALTER TABLE ? RENAME TO temp_?";
	static final String TEMP_PREFIX = "temp_";

	public static void updateDb(Context inContext, SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
	{
		// Export of the current database
		DbMigrationHelper.exportOldDB(inContext, inDb, inOldVersion);
		
		switch( inOldVersion )
		{
			case 7:
				UpgradeV7.updateDB(inContext, inDb, inOldVersion, inNewVersion);
			break;
			case 8:
				UpgradeV8.updateDB(inContext, inDb, inOldVersion, inNewVersion);
				break;
			case 9:
				UpgradeV9.updateDB(inContext, inDb, inOldVersion, inNewVersion);
			break;
			case 10:
				UpgradeV10.updateDB(inDb, inOldVersion, inNewVersion);
				break;
			case 11:
				UpgradeV11.updateDB(inDb, inOldVersion, inNewVersion);
				// falls through to the views of version 12
			case 12:
				UpgradeV12.updateDB(inDb, inOldVersion, inNewVersion);
				break;
			default:
				throw new IllegalArgumentException("Upgrade from DB Version " + String.valueOf(inOldVersion) + " is not supported!");
		}
	}
	
	private static void exportOldDB(Context inContext, SQLiteDatabase inDb, int inOldVersion)
	{
		// before db version 10 the export path is moved to an other preference key
		if( inOldVersion < 10)
		{
			final SharedPreferences prefs = AppPreferenceActivity.getAppPreferences(inContext);
			String exportPath = prefs.getString("export_path", "export/briberix");
			prefs.edit().remove("export_path").commit();
			// we set an string value
			prefs.edit().putString("str_export_path", exportPath).commit();
		}
		final String exportPath = PreferenceHolder.getInstance(inContext).getExportPath();
		final String dbPath = inDb.getPath();
		final File extStorage = Environment.getExternalStorageDirectory();
		final File orig = new File(dbPath);
		final File exportDir = new File(extStorage, exportPath);
		exportDir.mkdirs();
		final File backup = new File(exportDir,"UpdateBackup_V" + String.valueOf(inOldVersion) + "_" + orig.getName());
		
		try
		{
			final InputStream in = new FileInputStream(orig);
			final OutputStream out = new FileOutputStream(backup);
			// the backup of the database is encrypted with AES
			final SecretKey key = new SecretKeySpec("REPLACE_WITH_32_BYTE_AES_KEY____".getBytes("UTF-8"), "AES");
			final IvParameterSpec iv = new IvParameterSpec("KSdiSJdSp(7&87as".getBytes("UTF-8"));
			final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			final CipherOutputStream cOut = new CipherOutputStream(out, cipher);
			
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				cOut.write(buf, 0, len);
			}
			cOut.flush();
			cOut.close();
			in.close();
			out.flush();
			out.close();
		}
		catch (Exception e) 
		{
			// a failed backup is ignored
		}
	}
	
	
	
	public static class UpgradeV12
	{
		public static void updateDB(SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			VBaseRecordView.updateTable(inDb, inOldVersion, inNewVersion);
			VBaseReportView.updateTable(inDb, inOldVersion, inNewVersion);
		}
	}
	
	public static class UpgradeV11
	{
		public static void updateDB(SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			VBaseRecordView.updateTable(inDb, inOldVersion, inNewVersion);
		}
	}
	
	
	public static class UpgradeV10
	{
		public static void updateDB(SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			// we rename the old tables to temporary tables
			inDb.execSQL(SQL_RENAME_TABLE.replace("?", "projects"));
			inDb.execSQL(SQL_RENAME_TABLE.replace("?", "time_type"));
			inDb.execSQL(SQL_RENAME_TABLE.replace("?", "pause_graduation"));
			inDb.execSQL(SQL_RENAME_TABLE.replace("?", "time_record"));

			
			// first we must drop all index
			Cursor deleteData = inDb.rawQuery(SQL_DROP_ALL_INDEX, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();

			// then we must drop all views
			deleteData = inDb.rawQuery(SQL_DROP_ALL_VIEWS, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();
			
			ProjectTable.createTable(inDb);
			TimeTypeTable.createTable(inDb);
			PauseGraduationTable.createTable(inDb);
			WorkTimeDefinitionTable.createTable(inDb);
			WorkTimeTable.createTable(inDb);
			TimeRecordTable.createTable(inDb);
			VBaseRecordView.createTable(inDb);
			VRecordView.createTable(inDb);
			VBaseReportView.createTable(inDb);
			VDayReport.createTable(inDb);
			VWeekReport.createTable(inDb);

			String sql = "INSERT INTO projects(_id,pj_address,pj_comment,"
							+ "pj_is_active,pj_name) SELECT _id,pj_address,pj_comment,pj_is_active,pj_name FROM"
							+ " temp_projects WHERE pj_is_user_definied = 1";
			inDb.execSQL(sql);

			sql = "INSERT INTO time_type(_id,tt_comment,tt_factor,"
							+ "tt_is_active,tt_is_overtime"
							+ ",tt_name,pj_id) SELECT _id,tt_comment,tt_factor,tt_is_active,tt_is_overtime,tt_name,pj_id FROM"
							+ " temp_time_type WHERE tt_is_user_definied = 1";
			inDb.execSQL(sql);

			sql = "INSERT INTO pause_graduation(_id,pg_duartion,"
							+ "pg_end,pj_id"
							+ ",pg_start) SELECT _id,pg_duartion,pg_end,pj_id,pg_start FROM"
							+ " temp_pause_graduation";
			inDb.execSQL(sql);

			sql = "INSERT INTO time_record(tr_comment,tr_end_time,"
							+ "tr_pause_duration,pj_id"
							+ ",tr_start_time,tt_id) SELECT "
							+ "tr_comment,tr_end_time,"
							+ "tr_pause_duration,pj_id"
							+ ",tr_start_time,tt_id"
							+ " FROM"
							+ " temp_time_record";
			inDb.execSQL(sql);
			
			inDb.execSQL(SQL_DROP_TEMP_TABLE.replace("?", "time_record"));
			inDb.execSQL(SQL_DROP_TEMP_TABLE.replace("?", "pause_graduation"));
			inDb.execSQL(SQL_DROP_TEMP_TABLE.replace("?", "time_type"));
			inDb.execSQL(SQL_DROP_TEMP_TABLE.replace("?", "projects"));
			
		}
	}
	
	public static class UpgradeV9
	{
		public static void updateDB(Context inContext, SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			UpgradeV8.updateDB(inContext, inDb, inOldVersion, inNewVersion);
		}
	}
	
	public static class UpgradeV8
	{
		public static void updateDB(Context inContext, SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			// first we must drop all index
			Cursor deleteData = inDb.rawQuery(SQL_DROP_ALL_INDEX, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();

			// then we must drop all views
			deleteData = inDb.rawQuery(SQL_DROP_ALL_VIEWS, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();
			
			ProjectTable.createTable(inDb);
			TimeTypeTable.createTable(inDb);
			PauseGraduationTable.createTable(inDb);
			WorkTimeDefinitionTable.createTable(inDb);
			WorkTimeTable.createTable(inDb);
			TimeRecordTable.createTable(inDb);
			VBaseRecordView.createTable(inDb);
			VRecordView.createTable(inDb);
			VBaseReportView.createTable(inDb);
			VDayReport.createTable(inDb);
			VWeekReport.createTable(inDb);

            // old table definition
            // time_records
            //  	_id
            //	 	entry_type_id
            //	 	start_time
            //	 	end_time
            //	 	pause_time
            //	 	comment
            //
            // New table definition
            //  time_record
            //		_id
            //  	tr_start_time
            //  	tr_end_time
            //  	tr_pause_duration
            //  	tr_comment
            //  	pj_id (the default project)
            //  	tt_id
			String insertSrting = "INSERT INTO time_record(_id,tr_start_time,tr_end_time,"
							+ "tr_pause_duration,tr_comment"
							+ ",pj_id,tt_id) SELECT _id,start_time,end_time,pause_time * 60,comment,1,"
							+ "CASE WHEN entry_type_id = 0 THEN 1 WHEN entry_type_id = 1 THEN 5 WHEN entry_type_id = 2 THEN 4 WHEN entry_type_id = 3 THEN 3 END AS entry_type_id FROM time_records;";
			
			inDb.execSQL(insertSrting);
			final String SQL_DROP_OLD_TIME_RECORD = "DROP TABLE IF EXISTS time_records;";
			inDb.execSQL(SQL_DROP_OLD_TIME_RECORD);
			final String SQL_DROP_OLD_ENTRY_TYPE = "DROP TABLE IF EXISTS entry_type;";
			inDb.execSQL(SQL_DROP_OLD_ENTRY_TYPE);
			
			// We migrate the duartion values
			PreferenceHolder.getInstance(inContext).migrateDurationFormat();
			
			// we must migrate the pause settings in preferences
			final SharedPreferences prefs = AppPreferenceActivity.getAppPreferences(inContext);
			int pauseThreshold = prefs.getInt("pause_threshold_int", 0);
			prefs.edit().remove("pause_threshold_int").commit();
			int pauseDuration = prefs.getInt("pause_default_duration_int", 0);
			prefs.edit().remove("pause_default_duration_int").commit();

			if( pauseDuration > 0 && pauseThreshold > 0)
			{
				// we add automatically a pause graduation entry for the default project (id = 1)
				ContentValues insertValues = new ContentValues();
				insertValues.put("pg_duartion", pauseDuration * 60);
				insertValues.put("pg_start", pauseThreshold * 60);
				insertValues.put("pg_end", 23 * 3600);
				insertValues.put("pg_active", 1);
				insertValues.put("pj_id", 1L);

				inDb.insert("pause_graduation", null, insertValues);
			}

			// Now we migrate the dail workingtime settings to the new workingtime format
			final String oldWorkingTimeType = prefs.getString("working_time_type", "0");
			prefs.edit().remove("working_time_type").commit();
			
			if( oldWorkingTimeType.equals("0") )
			{
				// Daily work time
				prefs.edit().remove("monday_time_int").commit();
				prefs.edit().remove("tuesday_time_int").commit();
				prefs.edit().remove("wednesday_time_int").commit();
				prefs.edit().remove("thursday_time_int").commit();
				prefs.edit().remove("friday_time_int").commit();
				prefs.edit().remove("saturday_time_int").commit();
				prefs.edit().remove("sunday_time_int").commit();
				int workingValue = prefs.getInt("working_day_time_int", 480); // default is 8 hours
				prefs.edit().remove("working_day_time_int").commit();

				// we add a workingtime definition only if the workingtime is greater than 0 hours
				if( workingValue > 0 )
				{
					// first we add the parent WorkingTimeDefinition 
					ContentValues insertValues = new ContentValues();
					insertValues.put("wtd_active", 1);
					insertValues.put("pj_id", 1L);
					insertValues.put("wtd_type", WorkTimeType.Day.getEnumCode());
					insertValues.put("wtd_type_name", WorkTimeType.Day.getTranslate());

					final long insertId = inDb.insert("work_time_definition", null, insertValues);

					// we store the daily worktime definition
					insertValues = new ContentValues();
					insertValues.put("wtd_id", insertId);
					insertValues.put("wt_worktime", workingValue * 60);
					insertValues.put("wt_weekday", -1);
					inDb.insert("work_time", null, insertValues);
				}
			}
			else if( oldWorkingTimeType.equals("7") )
			{
				//Weekly worktime
				prefs.edit().remove("working_day_time_int").commit();
				int monday = prefs.getInt("monday_time_int", 480); // default is 8 hours
				prefs.edit().remove("monday_time_int").commit();
				int tuesday = prefs.getInt("tuesday_time_int", 480); // default is 8 hours
				prefs.edit().remove("tuesday_time_int").commit();
				int wednesday = prefs.getInt("wednesday_time_int", 480); // default is 8 hours
				prefs.edit().remove("wednesday_time_int").commit();
				int thursday = prefs.getInt("thursday_time_int", 480); // default is 8 hours
				prefs.edit().remove("thursday_time_int").commit();
				int friday = prefs.getInt("friday_time_int", 480); // default is 8 hours
				prefs.edit().remove("friday_time_int").commit();
				int saturday = prefs.getInt("saturday_time_int", 0);
				prefs.edit().remove("saturday_time_int").commit();
				int sunday = prefs.getInt("sunday_time_int", 0);
				prefs.edit().remove("sunday_time_int").commit();

				// an week work time definition is always active
				// first we add the parent WorkingTimeDefinition 
				ContentValues insertValues = new ContentValues();
				insertValues.put("wtd_active", 1);
				insertValues.put("pj_id", 1L);
				insertValues.put("wtd_type", WorkTimeType.WeekDay.getEnumCode());
				insertValues.put("wtd_type_name", WorkTimeType.WeekDay.getTranslate());

				final long insertId = inDb.insert("work_time_definition", null, insertValues);

				// we store the monday worktime definition
				insertValues = new ContentValues();
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", monday * 60);
				insertValues.put("wt_weekday", 1);
				inDb.insert("work_time", null, insertValues);
				
				// we store the tuesday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", tuesday * 60);
				insertValues.put("wt_weekday", 2);
				inDb.insert("work_time", null, insertValues);

				// we store the wednesday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", wednesday * 60);
				insertValues.put("wt_weekday", 3);
				inDb.insert("work_time", null, insertValues);
				
				// we store the thursday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", thursday * 60);
				insertValues.put("wt_weekday", 4);
				inDb.insert("work_time", null, insertValues);
				
				// we store the friday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", friday * 60);
				insertValues.put("wt_weekday", 5);
				inDb.insert("work_time", null, insertValues);
				
				// we store the saturday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", saturday * 60);
				insertValues.put("wt_weekday", 6);
				inDb.insert("work_time", null, insertValues);

				// we store the sunday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", sunday * 60);
				insertValues.put("wt_weekday", 0);
				inDb.insert("work_time", null, insertValues);
			}
			
		}
	}

	public static class UpgradeV7
	{
		public static void updateDB(Context inContext, SQLiteDatabase inDb, int inOldVersion, int inNewVersion)
		{
			// first we must drop all index
			Cursor deleteData = inDb.rawQuery(SQL_DROP_ALL_INDEX, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();

			// then we must drop all views
			deleteData = inDb.rawQuery(SQL_DROP_ALL_VIEWS, null);
			while (deleteData.moveToNext()) 
			{
				inDb.execSQL(deleteData.getString(0));
			}
			deleteData.close();
			
			ProjectTable.createTable(inDb);
			TimeTypeTable.createTable(inDb);
			PauseGraduationTable.createTable(inDb);
			WorkTimeDefinitionTable.createTable(inDb);
			WorkTimeTable.createTable(inDb);
			TimeRecordTable.createTable(inDb);
			VBaseRecordView.createTable(inDb);
			VRecordView.createTable(inDb);
			VBaseReportView.createTable(inDb);
			VDayReport.createTable(inDb);
			VWeekReport.createTable(inDb);

            // old table definition
            // time_records
            //  -    _id
            //  -    start_time
            //  -    end_time
            //  -    pause_time
			
            // New table definition
            //  time_record
            //		_id
            //  	tr_start_time
            //  	tr_end_time
            //  	tr_pause_duration
            //  	tr_comment
            //  	pj_id (the default project)
            //  	tt_id
            
			String insertSrting = "INSERT INTO time_record(_id,tr_start_time,tr_end_time,"
							+ "tr_pause_duration,tr_comment"
							+ ",pj_id,tt_id) SELECT _id,start_time,end_time,pause_time * 60,null,1,1 AS entry_type_id FROM time_records;";
			
			inDb.execSQL(insertSrting);
			final String SQL_DROP_OLD_TIME_RECORD = "DROP TABLE IF EXISTS time_records;";
			inDb.execSQL(SQL_DROP_OLD_TIME_RECORD);
			
			// We migrate the duartion values
			PreferenceHolder.getInstance(inContext).migrateDurationFormat();
			
			// we must migrate the pause settings in preferences
			final SharedPreferences prefs = AppPreferenceActivity.getAppPreferences(inContext);
			int pauseThreshold = prefs.getInt("pause_threshold_int", 0);
			prefs.edit().remove("pause_threshold_int").commit();
			int pauseDuration = prefs.getInt("pause_default_duration_int", 0);
			prefs.edit().remove("pause_default_duration_int").commit();

			if( pauseDuration > 0 && pauseThreshold > 0)
			{
				// we add automatically a pause graduation entry for the default project (id = 1)
				ContentValues insertValues = new ContentValues();
				insertValues.put("pg_duartion", pauseDuration * 60);
				insertValues.put("pg_start", pauseThreshold * 60);
				insertValues.put("pg_end", 23 * 3600);
				insertValues.put("pg_active", 1);
				insertValues.put("pj_id", 1L);

				inDb.insert("pause_graduation", null, insertValues);
			}

			// Now we migrate the dail workingtime settings to the new workingtime format
			final String oldWorkingTimeType = prefs.getString("working_time_type", "0");
			prefs.edit().remove("working_time_type").commit();
			
			if( oldWorkingTimeType.equals("0") )
			{
				// Daily work time
				prefs.edit().remove("monday_time_int").commit();
				prefs.edit().remove("tuesday_time_int").commit();
				prefs.edit().remove("wednesday_time_int").commit();
				prefs.edit().remove("thursday_time_int").commit();
				prefs.edit().remove("friday_time_int").commit();
				prefs.edit().remove("saturday_time_int").commit();
				prefs.edit().remove("sunday_time_int").commit();
				int workingValue = prefs.getInt("working_day_time_int", 480); // default is 8 hours
				prefs.edit().remove("working_day_time_int").commit();

				// we add a workingtime definition only if the workingtime is greater than 0 hours
				if( workingValue > 0 )
				{
					// first we add the parent WorkingTimeDefinition 
					ContentValues insertValues = new ContentValues();
					insertValues.put("wtd_active", 1);
					insertValues.put("pj_id", 1L);
					insertValues.put("wtd_type", WorkTimeType.Day.getEnumCode());
					insertValues.put("wtd_type_name", WorkTimeType.Day.getTranslate());

					final long insertId = inDb.insert("work_time_definition", null, insertValues);

					// we store the daily worktime definition
					insertValues = new ContentValues();
					insertValues.put("wtd_id", insertId);
					insertValues.put("wt_worktime", workingValue * 60);
					insertValues.put("wt_weekday", -1);
					inDb.insert("work_time", null, insertValues);
				}
			}
			else if( oldWorkingTimeType.equals("7") )
			{
				//Weekly worktime
				prefs.edit().remove("working_day_time_int").commit();
				int monday = prefs.getInt("monday_time_int", 480); // default is 8 hours
				prefs.edit().remove("monday_time_int").commit();
				int tuesday = prefs.getInt("tuesday_time_int", 480); // default is 8 hours
				prefs.edit().remove("tuesday_time_int").commit();
				int wednesday = prefs.getInt("wednesday_time_int", 480); // default is 8 hours
				prefs.edit().remove("wednesday_time_int").commit();
				int thursday = prefs.getInt("thursday_time_int", 480); // default is 8 hours
				prefs.edit().remove("thursday_time_int").commit();
				int friday = prefs.getInt("friday_time_int", 480); // default is 8 hours
				prefs.edit().remove("friday_time_int").commit();
				int saturday = prefs.getInt("saturday_time_int", 0);
				prefs.edit().remove("saturday_time_int").commit();
				int sunday = prefs.getInt("sunday_time_int", 0);
				prefs.edit().remove("sunday_time_int").commit();

				// an week work time definition is always active
				// first we add the parent WorkingTimeDefinition 
				ContentValues insertValues = new ContentValues();
				insertValues.put("wtd_active", 1);
				insertValues.put("pj_id", 1L);
				insertValues.put("wtd_type", WorkTimeType.WeekDay.getEnumCode());
				insertValues.put("wtd_type_name", WorkTimeType.WeekDay.getTranslate());

				final long insertId = inDb.insert("work_time_definition", null, insertValues);

				// we store the monday worktime definition
				insertValues = new ContentValues();
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", monday * 60);
				insertValues.put("wt_weekday", 1);
				inDb.insert("work_time", null, insertValues);
				
				// we store the tuesday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", tuesday * 60);
				insertValues.put("wt_weekday", 2);
				inDb.insert("work_time", null, insertValues);

				// we store the wednesday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", wednesday * 60);
				insertValues.put("wt_weekday", 3);
				inDb.insert("work_time", null, insertValues);
				
				// we store the thursday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", thursday * 60);
				insertValues.put("wt_weekday", 4);
				inDb.insert("work_time", null, insertValues);
				
				// we store the friday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", friday * 60);
				insertValues.put("wt_weekday", 5);
				inDb.insert("work_time", null, insertValues);
				
				// we store the saturday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", saturday * 60);
				insertValues.put("wt_weekday", 6);
				inDb.insert("work_time", null, insertValues);

				// we store the sunday worktime definition
				insertValues.put("wtd_id", insertId);
				insertValues.put("wt_worktime", sunday * 60);
				insertValues.put("wt_weekday", 0);
				inDb.insert("work_time", null, insertValues);
			}
		}
	}
}
