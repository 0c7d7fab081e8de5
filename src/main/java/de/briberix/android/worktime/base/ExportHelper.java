/*
 * Writes the rows of a database cursor to a CSV file on a background task, with a progress dialog
 * and a closing toast. The constructor reads the user's date and time formats from the context.
 * doInBackground picks an exporter by the chosen format. exportToCSV maps each configured column
 * to a cursor index, writes a quoted header of translated display names, then writes one quoted
 * line per row, with each cell passed through getFormatedTranslatedValue. If the folder can't be
 * made or writing fails, the task cancels itself, so onCancelled deletes the partial file instead
 * of showing the success toast.
 */
package de.briberix.android.worktime.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.DbHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ExportHelper extends AsyncTask<Cursor, Integer, Void> {

	/**
	 * Selects the branch taken in doInBackground; None writes nothing.
	 */
	public enum ExportFormat {
		None, CSV, HTML
	};

	/**
	 * the ProgressDialog
	 */
	private final ProgressDialog _ProgressDialog;
	/**
	 * the format for the output
	 */
	private final ExportFormat _ExportFormat;
	/**
	 * the URL of the output file
	 */
	private final String _DestinationURL;
	/**
	 * the Application Context
	 */
	private final Context _Context;
	/**
	 * the list with the columnformats and translations
	 */
	private final ColumnFormatTranslationList _ColumnFormatList;

	/**
	 * These static formats use the JVM default locale, while the instance formats below are built
	 * from the context in the constructor.
	 */
	private static final DateFormat _TFlong = DateFormat
			.getTimeInstance(DateFormat.LONG);

	private static final DateFormat _TFmedium = DateFormat
			.getTimeInstance(DateFormat.MEDIUM);

	private static final DateFormat _DFfull = DateFormat
			.getDateInstance(DateFormat.FULL);

	private static final DateFormat _TFfull = DateFormat
			.getTimeInstance(DateFormat.FULL);

	/**
	 * the dataformat for short dates
	 */
	private DateFormat _DFshort = null;
	/**
	 * the dataformat for short times
	 */
	private DateFormat _TFshort = null;
	/**
	 * the dataformat for long dates
	 */
	private DateFormat _DFlong = null;
	/**
	 * the dataformat for medium dates
	 */

	private DateFormat _DFmedium = null;

	/**
	 * Parallel to _ColumnFormat: slot i holds the cursor column index for the i-th configured
	 * entry, or -1 when the cursor lacks that column; both arrays are filled by exportToCSV.
	 */
	private int[] _ColumnIndex = null;
	private ColumnFormatTranslationEntry[] _ColumnFormat = null;
	/**
	 * Number of data rows written, shown in the success toast.
	 */
	private int _ExportCount = 0;

	/**
	 * Constructor
	 * 
	 * @param c
	 *            the context
	 * @param clft
	 *            the list with the columnformats and translations
	 * @param pd
	 *            the ProgressDialog
	 * @param format
	 *            the export format
	 * @param url
	 *            the URL of the ouput file
	 */
	public ExportHelper(Context c, ColumnFormatTranslationList clft,
			ProgressDialog pd, ExportFormat format, String url) {
		_ProgressDialog = pd;
		_ExportFormat = format;
		_DestinationURL = url;
		_Context = c;
		_ColumnFormatList = clft;

		// Built per instance because android.text.format.DateFormat needs a context to follow the
		// user's date and time settings.
		_DFshort = android.text.format.DateFormat.getDateFormat(_Context);
		_TFshort = android.text.format.DateFormat.getTimeFormat(_Context);
		_DFlong = android.text.format.DateFormat.getLongDateFormat(_Context);
		_DFmedium = android.text.format.DateFormat.getMediumDateFormat(_Context);

	}

	@Override
	protected Void doInBackground(Cursor... params) {
		// Only the first cursor is exported; further cursors are ignored, and a null or empty
		// argument writes nothing.
		if (params != null && params.length > 0)
			switch (_ExportFormat) {
			case CSV:
				exportToCSV(params[0]);
				break;
			case HTML:
				exportToHTML(params[0]);
				break;
			default:
				break;
			}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Runs on the UI thread with the value from publishProgress, which is 0 after the header
		// and the 1-based row position after each row.
		if (_ProgressDialog != null && values.length > 0)
			_ProgressDialog.setProgress(values[0]);
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (_ProgressDialog != null)
			_ProgressDialog.dismiss();
		// Also guards the success toast, since the export cancels itself on failure.
		if (!this.isCancelled())
			Toast.makeText(
					_Context,
					String.format(
							_Context.getResources().getString(
									R.string.msg_export_successful),
							_ExportCount), Toast.LENGTH_LONG).show();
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
		// Removes the partially written file so a cancelled or failed export leaves nothing at the
		// destination.
		File exportFile = new File(_DestinationURL);
		if (exportFile.exists())
			exportFile.delete();
		if (_ProgressDialog != null)
			_ProgressDialog.cancel();

		Toast.makeText(_ProgressDialog.getContext(), R.string.msg_export_canceled,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Exports the CurrentCursor to the DestinationURL as CSV
	 */
	private void exportToCSV(Cursor c) {
		File exportFile = new File(_DestinationURL);
		File parentFile = exportFile.getParentFile();

		// The maximum is the row count plus one because progress is published once before the
		// first row (value 0) and once per row; for 3 rows the maximum is 4 and progress goes 0,
		// 1, 2, 3.
		this._ProgressDialog.setMax(c.getCount() + 1);

		// A path with no folder part, such as "out.csv", has a null parent, and a parent that
		// mkdirs can't create also cancels before any file is opened.
		if (parentFile == null
				|| (!parentFile.exists() && !parentFile.mkdirs())) {
			this.cancel(true);
			return;
		}

		StringBuilder linebuilder = new StringBuilder();
		_ColumnIndex = new int[_ColumnFormatList.size()];
		_ColumnFormat = new ColumnFormatTranslationEntry[_ColumnFormatList
				.size()];

		// get the columnindizies
		int i = 0;
		while (i < _ColumnFormatList.size()) {
			ColumnFormatTranslationEntry cfe = _ColumnFormatList.get(i);
			// getColumnIndex yields -1 for a column name the cursor doesn't contain.
			_ColumnIndex[i] = c != null ? c.getColumnIndex(cfe.ColumName) : -1;
			_ColumnFormat[i] = cfe;
			i++;
		}

		// Skips writing when the task was cancelled while the column mapping was built.
		if (this.isCancelled())
			return;
		// write headers to the file
		i = 0;
		while (i < _ColumnFormat.length) {
			// Every cell gets a leading comma, so each line starts with one extra separator that
			// is skipped when it is written; embedded quotes are doubled, e.g. He said "hi"
			// becomes ,"He said ""hi""".
			linebuilder.append(',').append('"')
					.append(getTranslation(_ColumnFormat[i].ColumnDisplayName).replace("\"", "\"\""))
					.append('"');
			i++;
		}
		linebuilder.append('\n');

		try {

			// FileWriter truncates any existing file at the destination.
			BufferedWriter writer = new BufferedWriter(
					new FileWriter(exportFile));
			// write headers (skipping the leading separator)
			writer.append(linebuilder, 1, linebuilder.length());

			// write data
			c.moveToPosition(-1);
			// Rewinding to position -1 makes the first moveToNext land on row 0, and this first
			// publish reports 0 for the header line.
			this.publishProgress(c.getPosition() + 1);
			_ExportCount = 0;
			// The loop ends at the last row or as soon as the task is cancelled, leaving the rows
			// written so far in the file.
			while (c.moveToNext() && !this.isCancelled()) {
				linebuilder.delete(0, linebuilder.length());

				int column = 0;
				while (column < _ColumnIndex.length) {
					linebuilder.append(',').append('"');

					// A database NULL becomes an empty quoted cell "" and is never passed to the
					// formatter.
					if (c.isNull(_ColumnIndex[column]))
						linebuilder.append("");
					else
						linebuilder
								.append(getFormatedTranslatedValue(
										c.getString(_ColumnIndex[column]), column)
										.replace("\"", "\"\""));

					linebuilder.append('"');

					column++;
				}

				linebuilder.append('\n');

				// Offset 1 drops the leading comma built into every cell.
				writer.append(linebuilder, 1, linebuilder.length());

				this.publishProgress(c.getPosition() + 1);
				_ExportCount++;
			}

			writer.flush();
			writer.close();

		} catch (IOException e) {
			// Cancelling routes the task to onCancelled, which deletes the output file.
			this.cancel(true);
		}
	}

	private void exportToHTML(Cursor c) {

	}

	/**
	 * it checks if the key is a TranslationKey and translates it, if not it
	 * returns the original value
	 * 
	 * @param str
	 *            the key or the value
	 * @return if the key is a TranslationKey it return the Translation, if not
	 *         it return the original string
	 */
	private String getTranslation(String str) {
		return TextHelper.getTranslatedValue(_Context, str);
	}

	/**
	 * Formats and translates a value read from the database
	 * 
	 * @param valueFromDB
	 *            the value from the database
	 * @param columnIndex
	 *            the index of the column format to use
	 * @return the formatted and translated value
	 */
	private String getFormatedTranslatedValue(String valueFromDB,
			int columnIndex) {
		// Returns the raw string unchanged whenever parsing fails, because each date and time case
		// swallows its exception; a blank value is returned trimmed, e.g. "  " becomes "".
		String returnValue = valueFromDB;

		if (!TextHelper.isNullWhiteSpaceOrEmpty(valueFromDB)) {
			switch (_ColumnFormat[columnIndex].ColumnFormat) {
			case None:
				if (_ColumnFormat[columnIndex].IsTranslatable)
					returnValue = getTranslation(valueFromDB);
				break;
			case FullDate:
				// Date cases parse with DbHelper.DB_DATE_FROMAT and reformat with the matching
				// locale format.
				try {
					returnValue = _DFfull
							.format(DbHelper.DB_DATE_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case LongDate:
				try {
					returnValue = _DFlong
							.format(DbHelper.DB_DATE_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case MediumDate:
				try {
					returnValue = _DFmedium.format(DbHelper.DB_DATE_FROMAT
							.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case ShortDate:
				try {
					returnValue = _DFshort
							.format(DbHelper.DB_DATE_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case FullTime:
				// Time cases parse with DbHelper.DB_TIME_FROMAT instead of the date pattern.
				try {
					returnValue = _TFfull
							.format(DbHelper.DB_TIME_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case LongTime:
				try {
					returnValue = _TFlong
							.format(DbHelper.DB_TIME_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case MediumTime:
				try {
					returnValue = _TFmedium.format(DbHelper.DB_TIME_FROMAT
							.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case ShortTime:
				try {
					returnValue = _TFshort
							.format(DbHelper.DB_TIME_FROMAT
									.parse(valueFromDB));
				} catch (Exception dbe) {
				}
				break;
			case FullDateTime:
				try {
					// Date-time values are parsed once with DbHelper.DB_DATETIME_FROMAT and
					// printed as the date part, a space, then the time part of the same style.
					Date dateTime = DbHelper.DB_DATETIME_FROMAT.parse(valueFromDB);
					returnValue = _DFfull.format(dateTime) + " " + _TFfull.format(dateTime);
				} catch (Exception dbe) {
				}
				break;
			case LongDateTime:
				try {
					Date dateTime = DbHelper.DB_DATETIME_FROMAT.parse(valueFromDB);
					returnValue = _DFlong.format(dateTime) + " " + _TFlong.format(dateTime);
				} catch (Exception dbe) {
				}
				break;
			case MediumDateTime:
				try {
					Date dateTime = DbHelper.DB_DATETIME_FROMAT.parse(valueFromDB);
					returnValue = _DFmedium.format(dateTime) + " " + _TFmedium.format(dateTime);
				} catch (Exception dbe) {
				}
				break;
			case ShortDateTime:
				try {
					Date dateTime = DbHelper.DB_DATETIME_FROMAT.parse(valueFromDB);
					returnValue = _DFshort.format(dateTime) + " " + _TFshort.format(dateTime);
				} catch (Exception dbe) {
				}
				break;
			case DayHourMiunuteTimeSpan:
			case HourMinuteTimeSpan:
			case MinuteTimeSpan:
				// The stored value is in seconds and is scaled by MS_SECOND_DEVIDER before
				// formatting; a non-numeric value throws NumberFormatException, which isn't caught
				// here.
				long timespanSecs = Long.parseLong(valueFromDB);
				returnValue = TimeSpan.ToString.toString(
						timespanSecs * TimeSpan.MS_SECOND_DEVIDER,
						_ColumnFormat[columnIndex].ColumnFormat, true);

				break;
			case Bool:
				// Only the exact string "0" maps to the bool_false translation; every other
				// non-blank value, such as "1" or "yes", maps to bool_true.
				returnValue = "0".equals(valueFromDB) ? getTranslation("bool_false")
						: getTranslation("bool_true");
				break;
			default:
				// Any format without a case above throws, which ends the export.
				throw new UnsupportedOperationException(
						_Context.getString(R.string.ex_unsupported_operation));
			}
		} else
			returnValue = valueFromDB.trim();

		return returnValue;
	}
}
