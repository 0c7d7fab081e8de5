/*
 * Records work time for a project with a single start/end button. On `init`, or when `onChanged`
 * reports a new project, `fillTimeData` looks up an open record (time type 1 with no end time) and
 * shows its start time, or shows placeholders if there is none. Each button press runs
 * `storeData`: it closes the open record of `_PROJECT_ID` by writing the end time and a pause
 * duration, or it inserts a new open record. It also locks project selection while a record is
 * open and unlocks it when the record is closed. `_PROJECT_ID` is the state these paths share, and
 * the date and time formatters they use are set in `onActivityCreated`.
 */
package de.briberix.android.worktime.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.base.TimeSpan;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.TimeRecordTable;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.acra.ACRA;

/**
 * Fragment for time capturing.
 * 
 */
public class TimeCaptureFragment extends SherlockFragment implements ChangedInterfaces.OnProjectChanged, OnInsitializationCompleted {

	/** Database id of curent project */
	private long _PROJECT_ID = -1;

	/** formater for date **/
	private DateFormat _DF = null;

	/** formater for time **/
	private DateFormat _TF = null;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The long date format follows the device locale, and the time format follows the user's
		// 12/24-hour setting.
		_DF = android.text.format.DateFormat.getLongDateFormat(getActivity());
		_TF = android.text.format.DateFormat.getTimeFormat(getActivity());

		// set event handlers
		Button cmdStartStop = (Button) getView().findViewById(R.id.cmd_start_end);
		// The click does not read the button text; `storeData` checks the database to decide
		// whether to start or end.
		cmdStartStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				storeData();
			}
		});
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.frag_time_capture, container, false);
	}

	/**
	 * Bind current time data to form.
	 * 
	 * @param init
	 *            true to search the open record of the current project only,
	 *            false to search the open record of any project.
	 */
	private void fillTimeData(boolean init)
	{
		Date dtmStart;
		Date dtmNow = new Date();
		Cursor data;

		String where;
		String[] whereArgs = null;
		Cursor tt_data;
		// With `init` the search is limited to the current project, and an empty or blank end time
		// also counts as open. Otherwise any project's record with a NULL end time matches.
		if (init)
		{
			where = "pj_id =? AND tt_id = 1 AND IFNULL(TRIM( tr_end_time),'')=''";
			whereArgs = new String[] { String.valueOf(_PROJECT_ID) };
		} else {
			where = "tt_id = 1 AND tr_end_time IS NULL";
		}
		data = getActivity().getContentResolver().query(RecordsContentProvider.CONTENT_URI_TIME_RECORD,
				TimeRecordTable.COLUMN_ALL,where, whereArgs, null);
		Button cmdStartStop = (Button) getView().findViewById(R.id.cmd_start_end);
		TextView txtStartDate = (TextView) getView().findViewById(R.id.txt_start_date);
		TextView txtStartTime = (TextView) getView().findViewById(R.id.txt_start_time);
		TextView txtEndDate = (TextView) getView().findViewById(R.id.txt_end_date);
		TextView txtEndTime = (TextView) getView().findViewById(R.id.txt_end_time);
		TextView txtTimeType = (TextView) getView().findViewById(R.id.txt_time_type);
				
		// Attaches the cursor's string form to ACRA crash reports while the record is read; it is
		// removed again after the fields are filled.
		ACRA.getErrorReporter().putCustomData("data", String.valueOf(data));
		if (data.moveToNext())
		{
			// The project comes from the found record, so after a project change an open record on
			// another project switches this fragment to that project.
			_PROJECT_ID = data.getLong(data.getColumnIndex("pj_id"));
			// initialize project selection and lock it while the record is open
			if(this.getActivity() instanceof InitInterfaces.OnProjectInit){
				((InitInterfaces.OnProjectInit) this.getActivity()).onInit(this,  _PROJECT_ID, -1);
				((IDeactivatable) this.getActivity()).setEnabled(this, false);
			}
			
			cmdStartStop.setText(R.string.cmd_end);
			String startTime = data
					.getString(data
							.getColumnIndex("tr_start_time"));
			try {
				dtmStart = DbHelper.DB_DATETIME_FROMAT.parse(startTime);
				txtStartDate.setText(_DF.format(dtmStart));
				txtStartTime.setText(_TF.format(dtmStart));
			} catch (ParseException e) {
				// If the stored start time cannot be parsed, letters and digits are replaced with
				// dashes, so the field keeps the separators of the format but shows no value.
				txtStartDate.setText(_DF.format(dtmNow).replaceAll(
						"[\\d\\w]*", "-"));
				txtStartTime.setText(_TF.format(dtmNow).replaceAll("[\\d\\w]*",
						"-"));
			}

		} else {
			cmdStartStop.setText(R.string.cmd_start);
			txtStartDate.setText(_DF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));
			txtStartTime.setText(_TF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));
		}

		// The end fields always show placeholders here, because a matching record has no end time
		// yet.
		txtEndDate.setText(_DF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));
		txtEndTime.setText(_TF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));

		ACRA.getErrorReporter().removeCustomData("data");
		
		// The label shows the name of time type 1, translated through `TextHelper`.
		tt_data = getActivity().getContentResolver().query(PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
				new String[] { "tt_name" }, 
				"_id = 1", null, null);
		if (tt_data.moveToNext())
		{
			String timeType = tt_data.getString(tt_data.getColumnIndex("tt_name"));
			
			txtTimeType.setText(TextHelper.getTranslatedValue(getActivity(), timeType));			
		}

		if(tt_data != null && !tt_data.isClosed())
			tt_data.close();
		if (data != null && !data.isClosed())
			data.close();
	}

	/**
	 * Store workinformation
	 */
	private void storeData()
	{
		Date dtmStartTime;
		Date dtmNow = new Date();
		Button cmdStartStop = (Button) getView().findViewById(
				R.id.cmd_start_end);
		TextView txtStartDate = (TextView) getView().findViewById(
				R.id.txt_start_date);
		TextView txtStartTime = (TextView) getView().findViewById(
				R.id.txt_start_time);
		TextView txtEndDate = (TextView) getView().findViewById(
				R.id.txt_end_date);
		TextView txtEndTime = (TextView) getView().findViewById(
				R.id.txt_end_time);
		// Only the current project is searched, and only a NULL end time counts as open. An
		// empty-string end time, which `fillTimeData(true)` accepts, is not matched here.
		String where = "pj_id = ?1 AND tt_id = 1 AND tr_end_time IS NULL";
		String[] whereArgs = { String.valueOf(_PROJECT_ID) };
		Cursor data = getActivity().getContentResolver()
				.query(RecordsContentProvider.CONTENT_URI_TIME_RECORD,
						TimeRecordTable.COLUMN_ALL, where,
						whereArgs, null);
		if (data.moveToNext())
		{
			ContentValues values = new ContentValues();
			String startTime = data
					.getString(data
							.getColumnIndex("tr_start_time"));
			// Defaults to now, so if parsing fails the span is zero seconds and the pause is
			// looked up for 0.
			dtmStartTime = dtmNow;			
			try {
				dtmStartTime = DbHelper.DB_DATETIME_FROMAT
						.parse(startTime);
				txtStartDate.setText(_DF.format(dtmStartTime));
				txtStartTime.setText(_TF.format(dtmStartTime));
			} catch (ParseException ex) {
			}
			
			// The pause rules are looked up with the record's own project id.
			long projectId = data.getLong(data.getColumnIndex("pj_id"));
			txtEndDate.setText(_DF.format(dtmNow));
			txtEndTime.setText(_TF.format(dtmNow));
			cmdStartStop.setText(R.string.cmd_start);
			values.put("tr_end_time",
					DbHelper.DB_DATETIME_FROMAT.format(dtmNow));
			values.put("tr_pause_duration", this.getPauseDuration(dtmStartTime, dtmNow, projectId));
			// Updates by the row's `_id`, so only the first open record the cursor returns is
			// closed.
			getActivity().getContentResolver()
					.update(RecordsContentProvider.CONTENT_URI_TIME_RECORD,
							values, "_id =?",
							new String[] { String.valueOf(data.getLong(data
									.getColumnIndex("_id"))) });
			// activate list to allow change project
			if(getActivity() instanceof IDeactivatable)
				((IDeactivatable)getActivity()).setEnabled(this, true);
		} else {
			// A new record gets a start time, project and time type 1 but no end time, which is
			// what marks it open for the queries above.
			ContentValues values = new ContentValues();
			values.put("tr_start_time",
					DbHelper.DB_DATETIME_FROMAT.format(dtmNow));
			values.put("pj_id", _PROJECT_ID);
			values.put("tt_id", 1L);
			txtStartDate.setText(_DF.format(dtmNow));
			txtStartTime.setText(_TF.format(dtmNow));
			txtEndDate.setText(_DF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));
			txtEndTime.setText(_TF.format(dtmNow).replaceAll("[\\d\\w]*", "-"));
			cmdStartStop.setText(R.string.cmd_end);
			getActivity().getContentResolver().insert(
					RecordsContentProvider.CONTENT_URI_TIME_RECORD,
					values);
			// deactivate list to avoid change project
			if(getActivity() instanceof IDeactivatable)
				((IDeactivatable)getActivity()).setEnabled(this, false);

		}
		if (data != null && !data.isClosed())
			data.close();
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted#onInitializationCompleted(android.support.v4.app.Fragment)
	 */
	@Override
	public void onInitializationCompleted(Fragment sender) {
		// This fragment only receives `init` calls; completion notices are rejected.
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	/**
	 * The first load is limited to the current project's open record.
	 */
	@Override
	public void init(Fragment sender) {
		// get initjal data
		fillTimeData(true);
	}

	/**
	 * Calculate pause duration for time range.
	 * @param startDate start time
	 * @param endDate end time.
	 * @param projectId database id of project.
	 * @return duration of relevant pause time.
	 */
	private int getPauseDuration(Date startDate, Date endDate, long projectId)
	{
		int returnValue = 0;
		// Worked seconds between start and end, used to pick the matching pause rule.
		long timeDif = TimeSpan.DateDifference.getTotalSeconds(startDate, endDate, false);
		String[] whereArgs = new String[] { String.valueOf(projectId ) };
		// Matches active rules for this project or for all projects (`pj_id` NULL) whose range
		// `pg_start` ≤ seconds < `pg_end` contains the worked time; a NULL or 0 `pg_end` means no
		// upper limit. Example: 7 hours = 25200 s matches a rule from 21600 to 32400, but not one
		// starting at 32400.
		Cursor data = getActivity().getContentResolver().query(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION,
				new String[] {"pg_duartion"},
				"(pj_id=? OR pj_id IS NULL)" 
				+ " AND pg_active=1"
				+ " AND pg_start<=" + timeDif 
				+ " AND (pg_end>" + timeDif 
				+ " OR IFNULL(pg_end,0) = 0)", 
				whereArgs, 
				null);
		
		// Only the first matching row is used, and the query gives no sort order. If no rule
		// matches, the result is 0.
		if(data.moveToFirst()){
			returnValue = data.getInt(data.getColumnIndex("pg_duartion"));
		}
				
		if(data != null && !data.isClosed())
			data.close();
		return returnValue;		
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnProjectChanged#onChanged(android.support.v4.app.Fragment, long, int)
	 */
	@Override
	public void onChanged(Fragment sender, long id, int position) {
		// The id set here may be replaced in `fillTimeData` by the project of any open record.
		_PROJECT_ID = id;
		// get required data form database an set onto form 
		this.fillTimeData(false);
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnProjectChanged#onChanged(android.support.v4.app.Fragment, long[], int[])
	 */
	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions) {
		// Selecting several projects at once is not supported here.
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}
}
