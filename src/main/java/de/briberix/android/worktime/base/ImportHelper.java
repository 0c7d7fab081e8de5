/*
 * Imports time records from a CSV file into the time_record table on a background task, within one
 * database transaction, with a progress dialog and a closing toast. doInBackground calls
 * importFromCSV, which opens a writable database, begins the transaction, and reads the file after
 * its first line. Each line with enough fields and a numeric first field becomes one inserted row.
 * The transaction commits only if the task wasn't cancelled. A missing file or a read error
 * cancels the task, and onCancelled then ends any open transaction and closes the database.
 */
package de.briberix.android.worktime.base;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.DbHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ImportHelper extends AsyncTask<Void, Integer, Boolean> {

	/**
	 * the ProgressDialog
	 */
	private final ProgressDialog _ProgressDialog;
	/**
	 * the URL of the import file
	 */
	private final String _SourceURL;
	/**
	 * the Application Context
	 */
	private final Context _Context;
	/** database access context */
	private SQLiteDatabase _DB;
	/** database helper */
	private final DbHelper _DBHelper;

	/** the number of imported items */
	private int _ImportCount = 0;

	/**
	 * Constructor
	 * 
	 * @param c
	 *            the context
	 * @param clft
	 *            the list with the columnformats and translations (unused)
	 * @param pd
	 *            the ProgressDialog
	 * @param url
	 *            the URL of the import file
	 */
	public ImportHelper(Context c, ColumnFormatTranslationList clft,
			ProgressDialog pd, String url) {
		_ProgressDialog = pd;
		_SourceURL = url;
		_Context = c;

		// Only the helper is created here; the database itself is opened in the background by
		// importFromCSV.
		_DBHelper = new DbHelper(_Context);

	}

	@Override
	protected Boolean doInBackground(Void... params) {
		// The result is false when the file is missing or can't be read.
		return importFromCSV(_SourceURL);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (_ProgressDialog != null && values.length > 0)
			_ProgressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// Closes the database opened in the background once the import has finished.
		if (_DB != null && _DB.isOpen())
			_DB.close();

		if (_DBHelper != null)
			_DBHelper.close();

		if (_ProgressDialog != null)
			_ProgressDialog.dismiss();

		if (!this.isCancelled())
			Toast.makeText(
					_Context,
					String.format(
							_Context.getResources().getString(
									R.string.msg_import_successful),
							_ImportCount), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPreExecute() {
		if (_ProgressDialog != null)
			_ProgressDialog.show();
		super.onPreExecute();
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		// Ending a transaction that was never marked successful rolls back every row inserted by
		// this import.
		if (_DB != null && _DB.inTransaction())
			_DB.endTransaction();

		if (_DB != null && _DB.isOpen())
			_DB.close();

		if (_DBHelper != null)
			_DBHelper.close();

		if (_ProgressDialog != null)
			_ProgressDialog.cancel();

		Toast.makeText(_ProgressDialog.getContext(), R.string.msg_import_canceled,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * imports the items from an csv file
	 */
	private boolean importFromCSV(String fileurl) {
		boolean returnValue = true;
		String[] arrline;

		File importFile = new File(_SourceURL);

		if (importFile.exists()) {
			try {
				_DB = _DBHelper.getWritableDatabase();
				// All inserts share this one transaction, so the import lands completely or not at
				// all.
				_DB.beginTransaction();
								
				// Comma-separated, double-quote quoting, and the first line skipped as a header.
				CSVReader reader = new CSVReader(new FileReader(importFile),',','"',1);
				// Every imported row is assigned project id 1.
				long projectId = 1;
				_ImportCount = 0;
				while((arrline = reader.readNext())!= null && !this.isCancelled()) {
					// Lines with fewer than 9 fields or a non-numeric first field, such as a blank
					// or trailing line, are skipped; fields 3, 6, 7 and 8 are never read.
					if(arrline.length < 9 || !arrline[0].trim().matches("\\d+"))
						continue;
									
					ContentValues values = new ContentValues();

					values.put("pj_id", projectId);

					// Start time is stored as the file text, and a blank end time is stored as
					// NULL.
					values.put("tr_start_time", arrline[1]);

					if (TextHelper.isNullWhiteSpaceOrEmpty(arrline[2]))
						values.putNull("tr_end_time");
					else
						values.put("tr_end_time", arrline[2]);

					// Pause defaults to 0; the 1-to-9-digit check keeps parseInt within int range,
					// and the minutes are scaled by SEC_MINUTE_DEVIDER, so "30" is stored as 30 ×
					// SEC_MINUTE_DEVIDER.
					int pauseDuration = 0;

					// pause is given in minutes, stored in seconds
					if (!TextHelper.isNullWhiteSpaceOrEmpty(arrline[4]) && arrline[4].trim().matches("\\d{1,9}"))
						pauseDuration = Integer.parseInt(arrline[4].trim()) * TimeSpan.SEC_MINUTE_DEVIDER;

					values.put("tr_pause_duration", pauseDuration);
                    
					// The file code maps to a tt_id: 0 gives 1, 1 gives 5, 2 gives 4, and a
					// missing, non-numeric or other code gives 1.
					long timeType = 1;					
					if (!TextHelper.isNullWhiteSpaceOrEmpty(arrline[5]) && arrline[5].trim().matches("\\d{1,9}"))
						switch (Integer.parseInt(arrline[5].trim())) {
						case 0:
							timeType = 1;
							break;
						case 1:
							timeType = 5;
							break;
						case 2:
							timeType = 4;
							break;
						default:
							timeType = 1;
							break;
						}

					values.put("tt_id", timeType);

					// A comment is stored only when a tenth field exists and isn't blank.
					if(arrline.length >= 10 && !TextHelper.isNullWhiteSpaceOrEmpty(arrline[9]))
						values.put("tr_comment", arrline[9]);

					// The count rises after every insert call and is shown in the success toast.
					_DB.insert("time_record", null, values);
					_ImportCount++;
				}
				
				// This is not reached after an IOException, and skipped after a cancel, so the
				// finally block then ends the transaction without committing and all inserted rows
				// roll back.
				if (!this.isCancelled())
					_DB.setTransactionSuccessful();
				
				reader.close();
			} catch (FileNotFoundException e) {
				returnValue = false;
				// Cancelling sends the task to onCancelled rather than onPostExecute, and the
				// finally block rolls back the transaction.
				this.cancel(true);
			} catch (IOException e) {
				returnValue = false;
				this.cancel(true);
			} finally {
				// Runs on every path, so a transaction is never left open; without
				// setTransactionSuccessful this rolls back.
				if (_DB != null && _DB.inTransaction())
					_DB.endTransaction();
			}
		} else {
			returnValue = false;
			// A missing file cancels without opening the database.
			this.cancel(true);
		}
		return returnValue;
	}
}
