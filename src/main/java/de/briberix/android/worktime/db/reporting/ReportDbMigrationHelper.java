/*
 * Migrates the reporting database between schema versions. updateDb first writes an AES-encrypted
 * copy of the database file to external storage, then runs the per-version upgrade steps in order.
 * Each step rebuilds some seeded tables and clears the stored SQL of every report.
 */
package de.briberix.android.worktime.db.reporting;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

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

public class ReportDbMigrationHelper {
	/**
	 * Returns one DROP statement per view as result rows instead of dropping anything; each
	 * returned row still has to be executed. Index names containing autoindex are skipped, since
	 * SQLite creates those for UNIQUE and primary-key constraints and does not allow dropping
	 * them.
	 */
	static final String SQL_DROP_ALL_VIEWS = "SELECT 'DROP VIEW IF EXISTS ' || name || ';' FROM sqlite_master WHERE type = 'view'";
	static final String SQL_DROP_ALL_INDEX = "SELECT 'DROP INDEX IF EXISTS ' || name || ';' FROM sqlite_master WHERE type = 'index' AND name NOT LIKE '%autoindex%'";
	static final String SQL_RENAME_TABLE = "ALTER TABLE ? RENAME TO " + ReportDbMigrationHelper.TEMP_PREFIX + "?";
	static final String SQL_DROP_TEMP_TABLE = "DROP TABLE IF EXISTS " + ReportDbMigrationHelper.TEMP_PREFIX + "?";
	
	static final String TEMP_PREFIX = "temp_";
	
	/**
	 * Only versions 3 and 4 are accepted. From 3, the V3 step runs and then falls through to V4;
	 * from 4, only V4 runs. Any other version throws after the backup has already been written.
	 */
	public static void updateDb(Context context, SQLiteDatabase database, int fromVersion, int toVersion) {
		// The backup is taken before any change, so the file holds the database as it was at
		// fromVersion.
		exportOldDB(context, database, fromVersion);

		switch (fromVersion) {
			case 3:
				UpgradeV3.updateDB(context, database, fromVersion, toVersion);
				// falls through to the changes of version 4
			case 4:
				UpgradeV4.updateDB(context, database, fromVersion, toVersion);
				break;

			default:
				throw new IllegalArgumentException("Upgrade from DB Version "+fromVersion+" is not supported!");
		}
	}

	
	/** Writes an AES encrypted copy of the current database file to the export directory. */
	private static void exportOldDB(Context context, SQLiteDatabase database, int dbVersion) {
		String exportDirName = PreferenceHolder.getInstance(context).getExportPath();
		String DB_PATH = database.getPath();
		
		File sd = Environment.getExternalStorageDirectory();
	    
	    File currentDB = new File(DB_PATH);
	    File directory = new File(sd, exportDirName);
        directory.mkdirs();
        // Example: version 3 with a database file named reports.db gives
        // ReportingUpdateBackup_V3_reports.db in the export directory under external storage.
        File backup = new File(directory, "ReportingUpdateBackup_V"+dbVersion+"_"+currentDB.getName());
        
	    // Any exception in this block is caught and ignored, so a failed backup does not stop
	    // updateDb from running the upgrade steps.
	    try {
	        InputStream is = new FileInputStream(currentDB);
	        OutputStream output = new FileOutputStream(backup);
	        

			SecretKey skey = new SecretKeySpec("REPLACE_WITH_32_BYTE_SECRET_KEY!".getBytes("UTF-8"), "AES");
			IvParameterSpec iv = new IvParameterSpec("REPLACE_16B_IV!!".getBytes("UTF-8"));
			
			Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, skey, iv);

	        
	        CipherOutputStream out = new CipherOutputStream(output, c);
	        
	        byte[] array = new byte[1024];
	        int read = 0;

	        while((read = is.read(array)) != -1){
	           out.write(array, 0, read);
	        }

	        out.flush();
	    	// Closing the CipherOutputStream, not flushing it, finishes the cipher and writes the
	    	// last padded block; without this close the backup would be cut short.
	    	out.close();
	        
	        is.close();
	        output.flush();
	        output.close();
	        
	    } catch (Exception e) {
	    }
	}

	
	public static class UpgradeV4 {
		public static void updateDB(Context context, SQLiteDatabase db, int fromVersion, int newVersion) {
			// rebuild the seeded operators and dynamic values
			WhereConditionTable.updateTable(db, fromVersion, newVersion);
			DynamicValuesTable.updateTable(db, fromVersion, newVersion);

			// reset the stored SQL of all reports
			ContentValues valueUpdateSqlToNull = new ContentValues();
			valueUpdateSqlToNull.putNull("rt_sql");
			// A null where clause updates every row of report, so each report's cached rt_sql is
			// cleared.
			db.update("report", valueUpdateSqlToNull, null, null);
		}
	}

	public static class UpgradeV3 {
		public static void updateDB(Context context, SQLiteDatabase db, int fromVersion, int newVersion) {
			// Reports on template 8 lose their select entry with the highest _id, and a report
			// with no select rows is left unchanged. Reports on template 9 then get report column
			// 4, the seeded vbr_start_year, as an entry with order 1 and display format NONE.
			TemplateReportSelectTable.updateTable(db, fromVersion, newVersion);

			// remove the last select entry of each report based on template 8
			db.execSQL("DELETE FROM report_select WHERE _id IN("
						+ "SELECT MAX(rs._id) AS _id FROM report_select AS rs INNER JOIN report AS rp ON rp._id = rs.rp_id WHERE rp.trp_id =8 " 
						+ " GROUP BY rs.rp_id)");

			// add column 4 as first select entry to each report based on template 9
			db.execSQL("INSERT INTO report_select(rp_id,rc_id,rs_order,rs_display_format) "
						+ "SELECT _id AS rp_id,4 AS rc_id,1 AS rs_order,'NONE' AS rs_display_format " 
						+ "FROM report WHERE trp_id =9");
			
			// reset the stored SQL of all reports
			ContentValues valueUpdateSqlToNull = new ContentValues();
			valueUpdateSqlToNull.putNull("rt_sql");
			db.update("report", valueUpdateSqlToNull,null,null);
			
		}
	}
}
