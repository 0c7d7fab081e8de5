/*
 * Edits one time record: its start and end time, pause duration, comment, project and time type.
 * The record id comes from the intent's "id" extra; an id of 0 or less means a new record, which
 * is inserted on save. Loading starts when the host calls init; the loaded row is kept as the
 * "_Init" values, filled into the widgets, and its project and time type ids are sent to the
 * activity so the selector fragments can select them. Selector fragments report the user's choices
 * through onChanged, which updates the current ids. On save, hasChanges puts the columns that
 * differ from the loaded values into _Changes (all of them for a new record), and runSave sends
 * them as an update or an insert.
 */
package de.briberix.android.worktime.ui.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.DateTimeEditText;
import de.briberix.android.worktime.base.TimeEditText;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.TimeRecordTable;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;

import java.text.ParseException;
import java.util.Date;

public class RecordEditFragment extends SherlockFragment implements ChangedInterfaces.OnProjectChanged, ChangedInterfaces.OnTimeTypeChanged, OnInsitializationCompleted, LoaderManager.LoaderCallbacks<Cursor>
{
	private static final int _LM_LOADER = 1;
	
	private long _InitProjectId = ISelected.NONE_SELECTED;
	private long _CurrentProjectId = ISelected.NONE_SELECTED;
	private long _InitTimeTypeId = ISelected.NONE_SELECTED;
	private long _CurrentTimeTypeId = ISelected.NONE_SELECTED;
	/**
	 * Stays at ISelected.NONE_SELECTED unless the intent carries "id"; the checks for _ID <= 0
	 * decide between new and existing record everywhere in this class.
	 */
	private long _ID = ISelected.NONE_SELECTED;
	
	/**
	 * One Date object, created with the fragment, is the default for both the start and the end
	 * time until a loaded row replaces them.
	 */
	private final Date _InitDateValue = new Date();
	
	private DateTimeEditText _StartTime = null;
	private Date _InitStartTime = _InitDateValue;
	private DateTimeEditText _EndTime = null;
	private Date _InitEndTime = _InitDateValue;
	private TimeEditText _PauseDuration = null;
	private int _InitPaseDuration = 0;
	private EditText _Comment = null;
	private String _InitComment = "";
	
	/**
	 * Rebuilt by each hasChanges call and then read by runSave.
	 */
	private ContentValues _Changes = null;
	
	@Override
	public void onCreate(android.os.Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if (getActivity().getIntent().getExtras() != null)
		{
			Bundle extra = getActivity().getIntent().getExtras();
			if (extra.containsKey("id"))
				_ID = extra.getLong("id");
		}
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		_StartTime = (DateTimeEditText)getActivity().findViewById(R.id.er_start_time);
		_EndTime = (DateTimeEditText)getActivity().findViewById(R.id.er_end_time);
		_PauseDuration = (TimeEditText)getActivity().findViewById(R.id.er_pause_duration);
		_Comment = (EditText)getActivity().findViewById(R.id.er_comment);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		
		// There is no stored row to delete for a new record, so the delete item is disabled.
		if (_ID <= 0)
			menu.findItem(R.id.mnu_delete).setEnabled(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The activity is closed only when exactly one row was deleted; otherwise a failure
			// toast is shown and the screen stays open.
			case R.id.mnu_delete:
				if (runDelete())
				{
					getActivity().finish();
					Toast.makeText(getActivity(), "Erflgreich gel\u00f6scht!", Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(getActivity(), "Konnte nicht gel\u00f6scht werden!", Toast.LENGTH_LONG).show();
				break;
			case R.id.mnu_save:
				// runSave returns false when nothing changed, when a start or end time is missing,
				// or when the write fails; in each of these cases the screen stays open.
				if (runSave())
					getActivity().finish();
				break;
			case R.id.mnu_cancel:
				getActivity().finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_record_edit, container, false);
	}
	
	@Override
	public void onChanged(Fragment sender, long id, int position)
	{
		// The sender type tells which selector reported the change: a project selector implements
		// OnProjectInit, and a time type selector implements OnTimeTypeInit.
		if (sender instanceof InitInterfaces.OnProjectInit)
			_CurrentProjectId = id;
		else if (sender instanceof InitInterfaces.OnTimeTypeInit)
			_CurrentTimeTypeId = id;
	}

	@Override
	public void onChanged(Fragment sender, long[] selectedIds, int[] positions)
	{
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void onInitializationCompleted(Fragment sender)
	{
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void init(Fragment sender)
	{
		// A restart runs the "_id=?" query again with the current _ID and refills the fields in
		// onLoadFinished.
		getLoaderManager().restartLoader(_LM_LOADER, null, this);
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extra)
	{
		Loader<Cursor> returnValue = null;
		
		switch (id)
		{
			case _LM_LOADER:
				returnValue = new CursorLoader(getActivity(), RecordsContentProvider.CONTENT_URI_TIME_RECORD, TimeRecordTable.COLUMN_ALL, "_id=?", new String[] { String.valueOf(_ID) }, null);
				break;
		}
		
		return returnValue;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId())
		{
			case _LM_LOADER:
				initFields(data, false);
				break;
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		//INFO: Nothing to DO
	}
	
	private void initFields(Cursor data, boolean onlyInitFields)
	{
		// When no row matches, for example for a new record, every "_Init" value keeps its default
		// and the widgets are not filled.
		if (data.moveToFirst())
		{
			String dbValue = data.getString(data.getColumnIndex("tr_start_time"));
			try
			{
				// If parsing fails, _InitStartTime keeps its earlier value, which is the
				// creation-time default on the first load.
				_InitStartTime = DbHelper.DB_DATETIME_FROMAT.parse(dbValue);
			}
			catch (ParseException e)
			{
				// keep the default value
			}
			
			dbValue = data.getString(data.getColumnIndex("tr_end_time"));
			try
			{
				_InitEndTime = DbHelper.DB_DATETIME_FROMAT.parse(dbValue);
			}
			catch (ParseException e)
			{
				// keep the default value
			}
			
			_InitPaseDuration = data.getInt(data.getColumnIndex("tr_pause_duration"));
			// A NULL comment becomes an empty string, so the equals comparison in hasChanges does
			// not meet null.
			_InitComment = (data.isNull(data.getColumnIndex("tr_comment"))?"":data.getString(data.getColumnIndex("tr_comment")));
			_InitProjectId = data.getLong(data.getColumnIndex("pj_id"));
			_InitTimeTypeId = data.getLong(data.getColumnIndex("tt_id"));
			
			// Position -1 makes the selector's onInit search by id; an id of 0 or less is not sent
			// at all.
			if (!onlyInitFields)
			{
				_CurrentProjectId = _InitProjectId;
				if (_CurrentProjectId > 0 && (getActivity() instanceof InitInterfaces.OnProjectInit))
					((InitInterfaces.OnProjectInit)getActivity()).onInit(null, _CurrentProjectId, -1);
				_CurrentTimeTypeId = _InitTimeTypeId;
				if (_CurrentTimeTypeId > 0 && (getActivity() instanceof InitInterfaces.OnTimeTypeInit))
					((InitInterfaces.OnTimeTypeInit)getActivity()).onInit(this, _CurrentTimeTypeId, -1);
				
				_StartTime.setDateTime(_InitStartTime);
				_EndTime.setDateTime(_InitEndTime);
				_PauseDuration.setTime(_InitPaseDuration);
				_Comment.setText(_InitComment);
			}
		}
	}
	
	private boolean runDelete()
	{
		boolean returnValue;
		ContentResolver resolver = getActivity().getContentResolver();
		// Success means exactly one affected row; zero rows, or more than one, counts as failure.
		if (resolver.delete(RecordsContentProvider.CONTENT_URI_TIME_RECORD, "_id=?", new String[] { String.valueOf(_ID) }) == 1)
			returnValue = true;
		else
			returnValue = false;
		return returnValue;
	}
	
	private boolean runSave()
	{
		boolean returnValue = false;
		if (hasChanges())
		{
			if (_ID > 0)
			{
				// An existing record is updated only with the changed columns; the update must
				// affect exactly one row to count as success.
				if (getActivity().getContentResolver().update(RecordsContentProvider.CONTENT_URI_TIME_RECORD, _Changes, "_id=?", new String[] { String.valueOf(_ID) }) == 1)
					returnValue = true;
				else
					returnValue = false;
			}
			else
			{
				if (getActivity().getContentResolver().insert(RecordsContentProvider.CONTENT_URI_TIME_RECORD, _Changes) != null)
					returnValue = true;
				else
					returnValue = false;
			}
		}
		return returnValue;
	}
	
	private boolean hasChanges()
	{
		// A fresh ContentValues on every call, so values from an earlier failed save are not
		// carried over.
		_Changes = new ContentValues();
		
		// If the start or the end time field gives null, nothing is added and the save is treated
		// as having no changes.
		if (_StartTime.getDateTime() != null && _EndTime.getDateTime() != null)
		{
			// For a new record every column is written. For an existing one, only the columns that
			// differ from the loaded row are written. Example: with _ID 12, if only the comment
			// changed from "" to "late", _Changes holds just tr_comment.
			if (_ID <= 0 || (_InitProjectId != _CurrentProjectId))
				_Changes.put("pj_id", _CurrentProjectId);
			
			if (_ID <= 0 || (_InitTimeTypeId != _CurrentTimeTypeId))
				_Changes.put("tt_id", _CurrentTimeTypeId);
			
			if (_ID <= 0 || !_InitStartTime.equals(_StartTime.getDateTime()))
				_Changes.put("tr_start_time", DbHelper.DB_DATETIME_FROMAT.format(_StartTime.getDateTime()));
			
			if (_ID <= 0 || !_InitEndTime.equals(_EndTime.getDateTime()))
				_Changes.put("tr_end_time", DbHelper.DB_DATETIME_FROMAT.format(_EndTime.getDateTime()));
			
			if (_ID <= 0 || _InitPaseDuration != _PauseDuration.getTime())
				_Changes.put("tr_pause_duration", _PauseDuration.getTime());
			
			if (_ID <= 0 || !_InitComment.equals(_Comment.getText().toString()))
				_Changes.put("tr_comment", _Comment.getText().toString());
		}
		
		// True when at least one column was added to _Changes.
		return (_Changes != null && _Changes.size() > 0)?true:false;
	}
}
