package de.briberix.android.worktime.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TimeEditText;
import de.briberix.android.worktime.base.WorkTimeType;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.WorkTimeDefinitionTable;
import de.briberix.android.worktime.db.WorkTimeTable;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;

/**
 * 
 * This class is used to edit the daily work time definition.
 *
 */
public class WorkTimeDayEditFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, ChangedInterfaces.OnProjectChanged, OnKeyDown, OnInsitializationCompleted
{
	/**
	 * Loader IDs. The PARENT loaders read the definition row and then chain to the matching work
	 * time loader. The INIT variants record baseline values only and leave the views untouched.
	 */
	private final int _LM_SELECT_PARENT = 1;
	private final int _LM_SELECT_PARENT_INIT = 2;
	private final int _LM_SELECT = 3;
	private final int _LM_SELECT_INIT = 4;
	
	/**
	 * -1 means no saved definition. _ID comes from the intent extra "id", and any value of zero or
	 * less is treated as a new entry.
	 */
	private long _ID = -1, _ProjectId = -1, _InitProjectId = -1;
	/**
	 * A day definition is not tied to one weekday, so its work time row is written with weekday
	 * -1.
	 */
	private final int _TYPE = WorkTimeType.Day.getEnumCode(), _WEEKDAY = -1;
	/**
	 * This is the baseline for change detection. For a new entry it stays -1, so any entered time
	 * counts as a change.
	 */
	private int _InitWorkTime = -1;
	
	private ContentValues _Changes = null, _ChangesParent = null;
	/**
	 * For a new definition the checkbox is compared against true, so only unchecking it counts as
	 * a change.
	 */
	private boolean _InitIsActive = true, _ReStart = false;
	
	private CheckBox _ChkIsActive = null;
	private TimeEditText _DayWorkTime = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		if(getActivity().getIntent().getExtras() != null)
		{
            Bundle extra = getActivity().getIntent().getExtras();
            
            if(extra.containsKey("id"))
            	_ID = extra.getLong("id");
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		_DayWorkTime = (TimeEditText)getView().findViewById(R.id.wtd_txt_day_worktime);
		_ChkIsActive = (CheckBox)getView().findViewById(R.id.wtd_chk_active);
		
		if(savedInstanceState != null && savedInstanceState.containsKey(String.valueOf(_DayWorkTime.getId())))
		{
			_DayWorkTime.setTime(savedInstanceState.getInt(String.valueOf(_DayWorkTime.getId()) + "_value", 0));
			_ChkIsActive.setChecked(savedInstanceState.getBoolean(String.valueOf(_ChkIsActive.getId())));
			
			_ProjectId = savedInstanceState.getLong("PROJECT_ID", -1L);
			
			((InitInterfaces.OnProjectInit)this.getActivity()).onInit(this, _ProjectId, -1);
			
			// This flag makes init() load baselines only, so the restored view values are not
			// overwritten by the database.
			_ReStart = true;
		}
		else if(_ID > 0)
		{
			_ReStart = false;
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// These keys must match the ones read back in onActivityCreated.
		outState.putInt(String.valueOf(_DayWorkTime.getId()) + "_value", _DayWorkTime.getTime());
		outState.putBoolean(String.valueOf(_ChkIsActive.getId()), _ChkIsActive.isChecked());
		outState.putLong("PROJECT_ID", _ProjectId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_worktime_day_edit, container, false);
	}
	
	@Override
	public void onChanged(Fragment sender, long id, int position)
	{
		// The selection is only recorded here. It is written to the database when back is pressed.
		_ProjectId = id;
	}

	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions)
	{
		// We do not support multi elemente selects.
		throw new UnsupportedOperationException(this.getActivity().getString(R.string.ex_unsupported_operation));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			// This is the definition id used for the work time row. For a new definition it
			// becomes the inserted row's _id, or -1 if the insert or re-query fails.
			long parentId = _ID;
			
			// parentHasChanges() rebuilds _ChangesParent on every call, so it must run before
			// _ChangesParent is read.
			if(_ID <= 0 && parentHasChanges())
			{
				// The type is written only on insert. Updates never change it.
				_ChangesParent.put("wtd_type", _TYPE);

				Uri newId = this.getActivity().getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, _ChangesParent);
				
                if(newId != null)
                {
                	// The returned Uri is queried again to read the numeric _id of the new
                	// definition.
                	Cursor parentData = this.getActivity().getContentResolver().query(newId, new String[] { "_id" }, null, null, null);
                	
                	if(parentData.moveToFirst())
                		parentId = parentData.getLong(parentData.getColumnIndex("_id"));
                	// TODO log error
                	else
                		parentId = -1;
                	parentData.close();
                }
                // TODO log error
                else
                	parentId = -1;
			}
			else if(parentHasChanges())
				this.getActivity().getContentResolver().update(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, _ChangesParent, "_id =?", new String[] { String.valueOf(_ID) });
				
			// The work time row is written only with a definition id above zero. If the definition
			// insert failed, or a new entry has no definition changes, the time is not stored.
			if(_ID <= 0 && hasChanges() && parentId > 0)
			{
				_Changes.put("wtd_id", parentId);
				_Changes.put("wt_weekday", _WEEKDAY);
				
				this.getActivity().getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_WORK_TIME, _Changes);
			}
			else if(hasChanges() && parentId > 0)
			{
				// Work time rows are matched by their definition id, not by their own _id.
				this.getActivity().getContentResolver().update(PreferenceContentProvider.CONTENT_URI_WORK_TIME, _Changes, "wtd_id =?", new String[] { String.valueOf(parentId) });
			}
			
			// The activity finishes whether or not the writes succeeded.
			getActivity().finish();
		}
		
		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		CursorLoader returnValue = null;
		
		switch (id)
		{
			case _LM_SELECT_PARENT:
			case _LM_SELECT_PARENT_INIT:
			{
				// Both parent loaders run the same query. They differ only in how onLoadFinished
				// applies the result.
				returnValue = new CursorLoader(getActivity(),  PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, WorkTimeDefinitionTable.COLUMN_ALL, "_id =?", new String[] { String.valueOf(_ID) }, null);
				break;
			}
			case _LM_SELECT:
			case _LM_SELECT_INIT:
			{
				returnValue = new CursorLoader(getActivity(), PreferenceContentProvider.CONTENT_URI_WORK_TIME, WorkTimeTable.COLUMN_ALL, "wtd_id =?", new String[] { String.valueOf(_ID) }, null);
				break;
			}
			
		}
		
		return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch(loader.getId())
		{
			case _LM_SELECT_PARENT:
			{
				if(data != null)
				{
					initParentFields(data, false);
					
					// The work time loader starts only after the definition has loaded, so both
					// baselines are set in order.
					getLoaderManager().restartLoader(_LM_SELECT, null, this);
				}
				break;
			}
			case _LM_SELECT_PARENT_INIT:
			{
				if(data != null)
				{
					initParentFields(data, true);
					
					getLoaderManager().restartLoader(_LM_SELECT_INIT, null, this);
				}
				break;
			}
			case _LM_SELECT:
			{
				if(data != null)
					initFields(data, false);
				
				break;
			}
			case _LM_SELECT_INIT:
			{
				if(data != null)
					initFields(data, true);
				
				break;
			}
		}
		
		// All needed values have been copied into fields, and the loader closes its cursor
		// itself. onLoaderReset therefore has nothing to release.
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		// Nothing to do here, because we don't use the cursor in this way.
	}

	@Override
	public void onInitializationCompleted(Fragment sender)
	{
		// Should not be called.
		throw new UnsupportedOperationException(this.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void init(Fragment sender)
	{
		// A new entry without saved state loads nothing, so the baselines keep their defaults.
		if(_ReStart)
			getLoaderManager().restartLoader(_LM_SELECT_PARENT_INIT, null, this);
		else if(_ID > 0)
			getLoaderManager().restartLoader(_LM_SELECT_PARENT, null, this);
	}
	/* ######################### */
	/* #### PRIVATE METHODS #### */
	/* ######################### */
	
	/**
	 * Method to check if anything on the already saved project has changed.
	 * @return True if anything has changed, otherwise false.
	 */
	private boolean hasChanges()
	{
		// This replaces _Changes on every call. Callers add wtd_id and wt_weekday only after
		// calling it.
		_Changes = new ContentValues();
		
		if(_InitWorkTime != _DayWorkTime.getTime())
			_Changes.put("wt_worktime", _DayWorkTime.getTime());
		
		return _Changes != null && _Changes.size() > 0;
	}
	
	/**
	 * Method to check if anything on the already saved parent project has changed.
	 * @return True if anything has changed, otherwise false.
	 */
	private boolean parentHasChanges()
	{
		_ChangesParent = new ContentValues();
		

		// For a new definition both ids are -1 until a project is chosen, so pj_id is not sent.
		if(_InitProjectId != _ProjectId)
			_ChangesParent.put("pj_id", _ProjectId);
		
		if(_InitIsActive != _ChkIsActive.isChecked())
			_ChangesParent.put("wtd_active", _ChkIsActive.isChecked());
		
		return _ChangesParent != null && _ChangesParent.size() > 0;
	}
	
	/**
	 * Method to initialize the view fields with the values from the cursor.
	 * @param cursor The cursor with the initial values.
	 * @param onlyInitFields True if only the init fields should be set. Otherwise this methods
	 * 						 set as well the fields with the init values.
	 */
	private void initParentFields(Cursor cursor, boolean onlyInitFields)
	{
		// Only the first row is used. An empty cursor leaves the baselines unchanged.
		if(cursor.moveToFirst())
		{
			_InitProjectId = cursor.getLong(cursor.getColumnIndex("pj_id"));
			// The flag is stored as a number, and any nonzero value counts as active.
			_InitIsActive = cursor.getShort(cursor.getColumnIndex("wtd_active")) != 0;
			
			if(!onlyInitFields)
			{
				_ChkIsActive.setChecked(_InitIsActive);
				
				((InitInterfaces.OnProjectInit)this.getActivity()).onInit(this, _InitProjectId, -1);
			}
		}
	}
	
	/**
	 * Method to initialize the view fields with the values from the cursor.
	 * @param cursor The cursor with the initial values.
	 * @param onlyInitFields True if only the init fields should be set. Otherwise this methods
	 * 						 set as well the fields with the init values.
	 */
	private void initFields(Cursor cursor, boolean onlyInitFields)
	{
        if(cursor.moveToFirst())
		{
			_InitWorkTime = cursor.getInt(cursor.getColumnIndex("wt_worktime"));
			
			if(!onlyInitFields)
				_DayWorkTime.setTime(_InitWorkTime);
		}
	}
}
