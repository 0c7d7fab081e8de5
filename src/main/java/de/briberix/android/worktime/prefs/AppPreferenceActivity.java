/*
 * Runs the settings screen built from the perf_main preference resource and turns clicks on its
 * entries into actions: opening list and info screens, a feedback mail dialog, clearing all time
 * records or all preferences, nulling the cached report SQL, and importing or exporting data on
 * external storage. The click listeners and the preference change listener exist only between
 * onResume and onPause. ExportDB copies the SQLite file into a timestamped file encrypted with AES
 * in CBC mode, and ImportDB decrypts a fixed-name file from the same folder and writes it over the
 * database file, both using the same constants. Clearing and both imports wait for a yes in a
 * confirmation dialog; report regeneration runs at once.
 */
package de.briberix.android.worktime.prefs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ImportHelper;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.acra.ACRA;

public class AppPreferenceActivity extends SherlockPreferenceActivity implements
		Preference.OnPreferenceClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Each constant is a key in perf_main; findPreference returns null for a key missing there, so
	 * the chained calls in onCreate, onResume and onPause would then throw a NullPointerException.
	 */
	private static final String _WorkTimeDefinition = "worktime_type";

	private static final String _PauseGraduation = "time_grad";

	/**
	 * Stores a folder relative to the external storage root; ExportDB and ImportDB read it with a
	 * fixed fallback folder, and it is the only key here that gets no click listener.
	 */
	private static final String _ExportPath = "str_export_path";
	private static final String _ClearDb = "bool_clear_db";

	private static final String _Reports = "reports";

	private static final String _RegenerateReports = "bool_regenerate_reports";
	private static final String _ClearPrefs = "bool_clear_prefs";

	private static final String _ImportDb = "import_db";
	private static final String _ExportDb = "export_db";

	private static final String _TimeTypeList = "time_type_list";
	private static final String _ProjectList = "project_list";

	private static final String _ChangeLog = "app_changelog";

	private static final String _AppInfo = "app_info";

	private static final String _Feedback = "app_feedback";

	private static final String _ImportCSV = "import_csv";

	/*
	 * state variables
	 */
	@SuppressLint("SimpleDateFormat")
	private final SimpleDateFormat _DF = new SimpleDateFormat(
			"yyyyMMddHHmmss");
	// crypto
	private static final String _IV = "REPLACE_WITH_IV!";
	/**
	 * The UTF-8 bytes of the IV string above and of this phrase become the AES parameters, so the
	 * IV must come to exactly 16 bytes and the key to 16, 24 or 32; changing either stops ImportDB
	 * from reading files made with the old values.
	 */
	private static final String _KeyPhrase = "REPLACE_WITH_32_BYTE_KEY_PHRASE!";
	/**
	 * PKCS5 padding always adds 1 to 16 bytes to fill the last 16-byte block, so an encrypted file
	 * is slightly longer than the database it holds.
	 */
	private static final String _Algorithm = "AES/CBC/PKCS5Padding";
	private static final String _UTF8 = "UTF-8";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The summary is the description string followed by the stored path, or by nothing if none
		// is stored; onSharedPreferenceChanged rebuilds it the same way after each edit.
		addPreferencesFromResource(R.xml.perf_main);
		Preference pref = getPreferenceScreen().findPreference(_ExportPath);
		pref.setSummary(getString(R.string.pref_desc_export_path)
				+ getPreferenceScreen().getSharedPreferences().getString(
						_ExportPath, ""));
	}

	@Override
	protected void onResume() {
		super.onResume();

		// attach listeners
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
		// All keys except _ExportPath route clicks to onPreferenceClick; each line here has a
		// matching null reset in onPause, and a key added here needs one there as well.
		getPreferenceScreen().findPreference(_ClearDb).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ClearPrefs).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ProjectList).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_TimeTypeList).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_PauseGraduation).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ChangeLog).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_AppInfo).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_Feedback).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ExportDb).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ImportDb).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_ImportCSV).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_WorkTimeDefinition).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_Reports).setOnPreferenceClickListener(this);
		getPreferenceScreen().findPreference(_RegenerateReports).setOnPreferenceClickListener(this);

		// Checked on every resume: without mounted external storage, the path setting and the
		// three file actions are disabled, and their summaries, including the path shown by
		// onCreate, are replaced by a no-storage note.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// if storage is not mounted, disable
			Preference exportPath = getPreferenceScreen().findPreference(_ExportPath);
			exportPath.setEnabled(false);
			exportPath.setSummary(R.string.pref_export_no_sd);
			Preference exportDB = getPreferenceScreen().findPreference(_ExportDb);
			exportDB.setEnabled(false);
			exportDB.setSummary(R.string.pref_export_no_sd);
			Preference importDB = getPreferenceScreen().findPreference(_ImportDb);
			importDB.setEnabled(false);
			importDB.setSummary(R.string.pref_export_no_sd);
			Preference importCSV = getPreferenceScreen().findPreference(_ImportCSV);
			importCSV.setEnabled(false);
			importCSV.setSummary(R.string.pref_export_no_sd);
		}
	}

	@Override
	protected void onPause() {

		// Unregistering here mirrors onResume, so neither the preference store nor the fourteen
		// entries call back into this activity while it is paused.
		super.onPause();

		// detach listeners
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		getPreferenceScreen().findPreference(_ClearDb).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ClearPrefs).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ProjectList).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_TimeTypeList).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_PauseGraduation).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ChangeLog).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_AppInfo).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_Feedback).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ExportDb).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ImportDb).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_ImportCSV).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_WorkTimeDefinition).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_Reports).setOnPreferenceClickListener(null);
		getPreferenceScreen().findPreference(_RegenerateReports).setOnPreferenceClickListener(null);
	}

	// Preference Handling
	/**
	 * Listen to all Preference Click Events.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {

		// Only the three branches that call a run method report the click as handled; every other
		// branch still acts but returns false, and so does an unknown key.
		boolean returnValue = false;
		// key.equals below would throw for an entry without a key; every entry wired up in
		// onResume was found by its key, so those always have one.
		String key = preference.getKey();

		// handle all known preference keys...
		if (key.equals(_ClearDb)) {
			this.runClearDb();
			returnValue = true;
		}

		else if (key.equals(_ClearPrefs)) {
			this.runClearPreferences();
			returnValue = true;
		}

		else if (key.equals(_RegenerateReports)) {
			this.runRegenerateReports();
			returnValue = true;
		}

		else if (key.equals(_ProjectList)) {
			Intent projListIntent = new Intent(AppPreferenceActivity.this, ProjectListActivity.class);
			// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target screen forward by
			// finishing the activities above it rather than stacking another copy; the other list
			// and info branches follow the same pattern.
			projListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(projListIntent);
		}

		else if (key.equals(_TimeTypeList)) {
			Intent timeTypeListIntent = new Intent(AppPreferenceActivity.this, TimeTypeListActivity.class);
			timeTypeListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(timeTypeListIntent);
		}

		else if (key.equals(_PauseGraduation)) {
			Intent pauseGradListIntent = new Intent(AppPreferenceActivity.this, PauseGraduationListActivity.class);
			pauseGradListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pauseGradListIntent);
		}

		else if (key.equals(_ChangeLog)) {
			Intent changeLogIntent = new Intent(AppPreferenceActivity.this, ChangelogActivity.class);
			changeLogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(changeLogIntent);
		}

		else if (key.equals(_AppInfo)) {
			Intent appInfoIntent = new Intent(AppPreferenceActivity.this, AppInfoActivity.class);
			appInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(appInfoIntent);
		}
		else if (key.equals(_Feedback)) {

			// Inflated once per click and kept final so the OK handler can read the checkbox,
			// message and category from this same view after the user has filled it in.
			final View feedbackView = this.getLayoutInflater().inflate(R.layout.dialog_feedback, null);

			AlertDialog.Builder feedbackDialog = new AlertDialog.Builder(this);
			feedbackDialog.setIcon(R.drawable.ic_menu_help)
				.setTitle(R.string.fb_title)
				.setView(feedbackView)
				.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("message/rfc822");
						sendIntent.putExtra(Intent.EXTRA_EMAIL,
								new String[] {"feedback@app.example"});
						// NEW_TASK is needed because the intent is started from the application
						// context rather than from an activity.
						sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						CheckBox chekBox = (CheckBox) feedbackView.findViewById(R.id.chkWithHardware);
						// A missing checkbox or message view falls back to false or null before
						// the mandatory-message check.
						boolean withHardware = false;
						if (chekBox != null) {
							withHardware = chekBox.isChecked();
						}

						TextView messageView = (TextView) feedbackView.findViewById(R.id.txtMessage);
						String message = null;
						if (messageView != null) {
							message = messageView.getText().toString();
						}
						Spinner catView = (Spinner) feedbackView.findViewById(R.id.selType);

						// mandatory is the message
						if (TextHelper.isNullWhiteSpaceOrEmpty(message)) {
							// The positive button closes the alert in either case, so a rejected
							// message ends with only this toast and the dialog has to be opened
							// again.
							Toast.makeText(AppPreferenceActivity.this
									, getString(R.string.fb_message_mandatory_message)
									, Toast.LENGTH_LONG)
								.show();
						}
						else {
							// With app name A and selected category B, the subject reads Feedback
							// A [B].
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback "
									+ AppPreferenceActivity.this.getApplicationContext().getResources().getString(R.string.app_name)
									+ " [" + catView.getSelectedItem().toString() + "]");
							sendIntent.putExtra(Intent.EXTRA_TEXT, message);

							if (withHardware) {
								// The category and message ride on a single silent ACRA report
								// sent without an exception, then are removed so later crash
								// reports do not carry them; the removal has to stay after the
								// send.
								ACRA.getErrorReporter().putCustomData("Category", catView.getSelectedItem().toString());
								ACRA.getErrorReporter().putCustomData("FeedbackMessage", message);
								ACRA.getErrorReporter().handleSilentException(null);
								ACRA.getErrorReporter().removeCustomData("Category");
								ACRA.getErrorReporter().removeCustomData("FeedbackMessage");
							}

							AppPreferenceActivity.this.getApplicationContext().startActivity(sendIntent);
						}

					}
				})
				.setNegativeButton(R.string.dlg_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

			feedbackDialog.create().show();
		}
		else if (key.equals(_Reports)) {
			Intent reportListIntent = new Intent(AppPreferenceActivity.this, ReportListActivity.class);
			reportListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(reportListIntent);
		}

		else if (key.equals(_ExportDb)) {

			// Export DB
			ExportDB task = new ExportDB();
			// Runs the encrypted copy off the UI thread without confirmation; its parameters are
			// unused, and the outcome shows only as a toast.
			task.execute();
		}

		else if (key.equals(_ImportDb)) {

			// Confirm
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			// Import overwrites the live database file, so it runs only after yes;
			// setCancelable(false) keeps back presses and outside taps from closing the dialog
			// without a choice.
			confirmDialog.setMessage(R.string.pref_dlg_import_confirm_message)
			.setCancelable(false)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.dlg_confirm_title)
			.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ImportDB importDb = new ImportDB();
					importDb.execute();
				}
			})
			.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			AlertDialog confirm = confirmDialog.create();
			confirm.show();
		}

		else if (key.equals(_ImportCSV)) {
			// Confirm
			AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);
			confirmDialog.setMessage(R.string.pref_dlg_import_csv_confirm_message)
			.setCancelable(false)
			.setIcon(R.drawable.ic_dialog_alert)
			.setTitle(R.string.dlg_confirm_title)
			.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();

					// Created here but not shown; the dialog and the file path are handed to
					// ImportHelper, and the dialog's cancel button calls csvImport.cancel(true).
					ProgressDialog importDialog = new ProgressDialog(AppPreferenceActivity.this);

					String prefExportPath = PreferenceHolder.getInstance(AppPreferenceActivity.this.getApplicationContext()).getExportPath();
					// The CSV is always named import.csv inside the export folder, e.g. with
					// export path a/b the file is <storage root>/a/b/import.csv.
					File importFile = Environment.getExternalStorageDirectory();
					importFile = new File(importFile, prefExportPath);
					importFile = new File(importFile, "import.csv");

					final ImportHelper csvImport = new ImportHelper(AppPreferenceActivity.this.getApplicationContext(), null, importDialog, importFile.getPath());

					importDialog.setCancelable(true);
					importDialog.setIcon(R.drawable.ic_menu_set_as);
					importDialog.setTitle(R.string.dlg_import_title);
					importDialog.setMessage(AppPreferenceActivity.this.getString(R.string.dlg_import_message));
					importDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					importDialog.setButton(AlertDialog.BUTTON_NEGATIVE, AppPreferenceActivity.this.getString(R.string.dlg_cancel), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							csvImport.cancel(true);
						}
					});
					// getButton returns null until the dialog has been created, so the check
					// avoids a crash at this point.
					Button b = importDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
					if (b != null) {
						b.setVisibility(View.VISIBLE);
					}
					csvImport.execute();

					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			AlertDialog confirm = confirmDialog.create();
			confirm.show();
		}

		else if (key.equals(_WorkTimeDefinition)) {
			Intent workTimeDefinitionIntent = new Intent(AppPreferenceActivity.this, WorkTimeDefinitionListActivity.class);
			workTimeDefinitionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(workTimeDefinitionIntent);
		}

		return returnValue;
	}

	// Listener for Preference changes
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		// update desc.
		if (_ExportPath.equals(key))
		{
			Preference pref = getPreferenceScreen().findPreference(_ExportPath);
			pref.setSummary(getString(R.string.pref_desc_export_path) + sharedPreferences.getString(_ExportPath, ""));
		}
	}

	/**
	 * This method handles the clear DB Preference click.
	 */
	private void runClearDb() {

		// Confirm
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

		confirmDialog.setTitle(R.string.pref_dlg_clear_db_confirm_title)
			.setMessage(R.string.pref_dlg_clear_db_confirm_msg)
			.setCancelable(false)
			.setIcon(R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Deleting with a null selection and null arguments removes every time record
					// through the content provider; the entry is then disabled until onCreate
					// rebuilds the screen.
					getContentResolver().delete(RecordsContentProvider.CONTENT_URI_TIME_RECORD, null, null);
					// disable preference
					getPreferenceScreen().findPreference(_ClearDb).setEnabled(false);
				}
			})
			.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		AlertDialog confirm = confirmDialog.create();
		confirm.show();

	}

	/**
	 * This method handles the clear preferences Preference click.
	 */
	private void runClearPreferences() {

		// Confirm
		AlertDialog.Builder confirmDialog = new AlertDialog.Builder(this);

		confirmDialog.setTitle(R.string.pref_dlg_clear_prefs_confirm_title)
			.setMessage(R.string.pref_dlg_clear_prefs_confirm_msg)
			.setCancelable(false)
			.setIcon(R.drawable.ic_dialog_alert)
			.setPositiveButton(R.string.dlg_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					// The editor belongs to this screen's preference store; clear drops every
					// stored key and commit writes the change synchronously.
					getPreferenceScreen().getEditor().clear().commit();
				}
			})
			.setNegativeButton(R.string.dlg_no, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

		AlertDialog confirm = confirmDialog.create();
		confirm.show();
	}

	/**
	 * Runs on the UI thread without a confirmation dialog: it opens the reporting database,
	 * updates the report table, closes the database and its helper, and only then shows the toast.
	 */
	private void runRegenerateReports() {

		// clearing the cached SQL forces the reports to be rebuilt
		ContentValues values = new ContentValues();
		values.putNull("rt_sql");

		ReportingDBHelper helper = new ReportingDBHelper(getApplicationContext());
		SQLiteDatabase db = helper.getWritableDatabase();

		// A null where clause makes the update hit every row, so each report's rt_sql becomes
		// NULL.
		db.update("report", values, null, null);

		db.close();
		helper.close();

		// fire toast
		Toast.makeText(getApplicationContext(), R.string.pref_toast_success_regeneration, Toast.LENGTH_LONG).show();
	}

	/**
	 * Opens the file named <package name>_preferences in private mode, the name PreferenceManager
	 * uses for default preferences, so code outside this screen reads the values it edits.
	 */
	public static final SharedPreferences getAppPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName() + "_preferences", MODE_PRIVATE);
	}

	/*
	 * ExportDB
	 */
	private class ExportDB extends AsyncTask<String, Void, Boolean> {

		/**
		 * Returns true only if every step, from opening the database file to closing the output,
		 * succeeds; any exception, such as an unwritable folder or an unavailable cipher, yields
		 * false.
		 */
		@Override
		protected Boolean doInBackground(String... param) {

			Boolean returnValue = false;
			DbHelper dbHelper = new DbHelper(AppPreferenceActivity.this.getApplicationContext());
			// The database is opened only to learn its file path; the helper is closed before the
			// file is copied.
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// database path
			String path = db.getPath();

			dbHelper.close();

			// Without a stored path a fixed relative folder is used; mkdirs then creates every
			// missing level below the external storage root.
			String copyName = AppPreferenceActivity.this.getPreferenceScreen().getSharedPreferences().getString(
					_ExportPath, "export/briberix");

			File copyPath = Environment.getExternalStorageDirectory();
			File origFile = new File(path);

			copyPath = new File(copyPath, copyName);
			copyPath.mkdirs();
			// The target name is a 14-digit yyyyMMddHHmmss timestamp, an underscore and the
			// database file name, e.g. <timestamp>_x.db, so exports sort by time and only two made
			// in the same second share a name.
			copyPath = new File(copyPath, _DF.format(new Date()) + "_" + origFile.getName());

			// copy DB to destination
			InputStream is;
			try {
				is = new FileInputStream(origFile);
				OutputStream os = new FileOutputStream(copyPath);

				// Crypto
				SecretKey key = new SecretKeySpec(_KeyPhrase.getBytes(_UTF8), _Algorithm);
				// Key, IV and transformation are built exactly as in ImportDB; any difference
				// would make the exported file unreadable there.
				IvParameterSpec iv = new IvParameterSpec(_IV.getBytes(_UTF8));
				Cipher cip = Cipher.getInstance(_Algorithm);
				cip.init(Cipher.ENCRYPT_MODE, key, iv);
				CipherOutputStream cos = new CipherOutputStream(os, cip);

				// encrypt while copying
				byte[] buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) != -1) {
					cos.write(buf, 0, len);
				}

				// Closing the cipher stream finishes the cipher and writes the final padded block;
				// a 1030-byte database, for example, ends as a 1040-byte file.
				cos.flush();
				cos.close();
				is.close();
				os.flush();
				os.close();

				returnValue = true;
			}
			catch (Exception e) {
				returnValue = false;
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// Runs on the UI thread, where toasts may be shown; doInBackground returns only true
			// or false, so unboxing result never meets null.
			if (result) {
				Toast.makeText(AppPreferenceActivity.this.getApplicationContext(),
						R.string.pref_db_export_successful, Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(AppPreferenceActivity.this.getApplicationContext(),
						R.string.pref_db_export_failed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}

	/*
	 * ImportDB
	 */
	private class ImportDB extends AsyncTask<String, Void, Boolean> {

		/**
		 * Decrypts <storage root>/<export path>/import_db.db into memory with the export's key and
		 * IV, then overwrites the database file; a missing or unreadable import file yields false
		 * before the database file is opened for writing.
		 */
		@Override
		protected Boolean doInBackground(String... param) {

			Boolean returnValue = false;
			DbHelper dbHelper = new DbHelper(AppPreferenceActivity.this.getApplicationContext());
			SQLiteDatabase db = dbHelper.getReadableDatabase();

			// database path
			String copyDbPath = db.getPath();

			dbHelper.close();

			String copyName = AppPreferenceActivity.this.getPreferenceScreen().getSharedPreferences().getString(
					_ExportPath, "export/briberix");

			File importDbPath = Environment.getExternalStorageDirectory();
			File replaceFile = new File(copyDbPath);

			importDbPath = new File(importDbPath, copyName);
			// The name is fixed, so a timestamped export has to be copied or renamed to
			// import_db.db in the export folder before it can be imported.
			importDbPath = new File(importDbPath, "import_db.db");

			// decrypt the import file, then copy it over the database
			InputStream is;
			try {
				is = new FileInputStream(importDbPath);
				ByteArrayOutputStream os = new ByteArrayOutputStream();

				// Crypto
				SecretKey key = new SecretKeySpec(_KeyPhrase.getBytes(_UTF8), _Algorithm);
				IvParameterSpec iv = new IvParameterSpec(_IV.getBytes(_UTF8));
				Cipher cip = Cipher.getInstance(_Algorithm);
				cip.init(Cipher.DECRYPT_MODE, key, iv);
				CipherInputStream cis = new CipherInputStream(is, cip);

				// decrypt while copying
				byte[] buf = new byte[1024];
				int len;
				// Reads decrypted bytes in 1 KB chunks; the cipher stream strips the padding, so
				// the buffer ends at the database size, not the encrypted size.
				while ((len = cis.read(buf)) != -1) {
					os.write(buf, 0, len);
				}

				cis.close();
				is.close();
				// the database is overwritten only once the whole file is decrypted
				OutputStream dbFile = new FileOutputStream(replaceFile);
				os.writeTo(dbFile);
				dbFile.flush();
				dbFile.close();

				returnValue = true;
			}
			catch (Exception e) {
				returnValue = false;
			}

			return returnValue;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			if (result) {
				Toast.makeText(AppPreferenceActivity.this.getApplicationContext(),
						R.string.pref_db_import_successful, Toast.LENGTH_LONG).show();
				// open the imported database once so the helper can upgrade it
				DbHelper helper = new DbHelper(AppPreferenceActivity.this.getApplicationContext());
				// getVersion is called only to force the open; its value is discarded, and this
				// runs on the UI thread.
				helper.getReadableDatabase().getVersion();
				helper.close();

			} else {
				Toast.makeText(AppPreferenceActivity.this.getApplicationContext(),
						R.string.pref_db_import_failed, Toast.LENGTH_LONG).show();
			}
			super.onPostExecute(result);
		}
	}
}
