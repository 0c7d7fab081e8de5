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
 * Edits one week-day work time definition: a parent row in the work time definition table and
 * seven child rows keyed by weekday (0 = Sunday to 6 = Saturday). Changes are written only when
 * the back key is pressed.
 */
public class WorkTimeWeekDayEditFragment extends SherlockFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, ChangedInterfaces.OnProjectChanged, OnKeyDown,
		OnInsitializationCompleted {
	private final int _LM_SELECT_PARENT = 1;
	private final int _LM_SELECT_PARENT_INIT = 2;
	private final int _LM_SELECT = 3;
	private final int _LM_SELECT_INIT = 4;
	private long _ID = -1;
	/**
	 * Written as wtd_type only when a new parent row is inserted.
	 */
	private final int _TYPE = WorkTimeType.WeekDay.getEnumCode();
	private final int _SUNDAY = 0;
	private final int _MONDAY = 1;
	private final int _TUESDAY = 2;
	private final int _WEDNESDAY = 3;
	private final int _THURSTDAY = 4;
	private final int _FRIDAY = 5;
	private final int _SATURDAY = 6;
	private long _ProjectId = -1;
	private long _InitProjectId = -1;
	/**
	 * Stays -1 per day until loaded from the database. For a new definition, any time other than
	 * -1 counts as a change.
	 */
	private int[] _InitWorkTime = new int[] { -1, -1, -1, -1, -1, -1, -1 };
	private ContentValues[] _Changes = new ContentValues[7];
	private ContentValues _ChangesParent = null;
	private boolean _InitIsActive = true;
	private boolean _ReStart = false;
	private CheckBox _ChkIsActive = null;
	private TimeEditText[] _DayWorkTime = new TimeEditText[7];

	/**
	 * Constructor
	 */
	public WorkTimeWeekDayEditFragment() {
		super();
	}

	/**
	 * Initialize UI.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getActivity().getIntent().getExtras() != null) {
			Bundle extra = getActivity().getIntent().getExtras();

			// Pull out the ID as for edit.
			if (extra.containsKey("id")) {
				_ID = extra.getLong("id");
			}
		}
	}

	/**
	 * Initialize data-fields.
	 * 
	 * @param savedInstanceState
	 *            {@link Bundle}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Array slots follow the weekday constants, and the same index is written as wt_weekday.
		_DayWorkTime[_MONDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_monday_worktime);
		_DayWorkTime[_TUESDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_tuesday_worktime);
		_DayWorkTime[_WEDNESDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_wednesday_worktime);
		_DayWorkTime[_THURSTDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_thurstday_worktime);
		_DayWorkTime[_FRIDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_friday_worktime);
		_DayWorkTime[_SATURDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_saturday_worktime);
		_DayWorkTime[_SUNDAY] = (TimeEditText) getView().findViewById(R.id.wtd_txt_sunday_worktime);
		_ChkIsActive = (CheckBox) getView().findViewById(R.id.wtd_chk_active);

		// Is the activity restarted from lifecycles?
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(String.valueOf(_DayWorkTime[_MONDAY].getId()))) {
			// Restore values
			for (int i = 0; i < _DayWorkTime.length; i++) {
				// Keys are the view id plus "_value". A missing key yields 0.
				_DayWorkTime[i].setTime(savedInstanceState.getInt(String.valueOf(_DayWorkTime[i].getId()) + "_value", 0));
			}

			_ChkIsActive.setChecked(savedInstanceState.getBoolean(String.valueOf(_ChkIsActive.getId())));
			_ProjectId = savedInstanceState.getLong("PROJECT_ID", -1);
			((InitInterfaces.OnProjectInit) getActivity()).onInit(this, _ProjectId, -1);
			_ReStart = true;
		} else if (_ID > 0) {
			_ReStart = false;
		}
	}

	/**
	 * Save the changed values.
	 * 
	 * @param outState
	 *            {@link Bundle}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current values
		for (int i = 0; i < _DayWorkTime.length; i++) {
			outState.putInt(String.valueOf(_DayWorkTime[i].getId()) + "_value", _DayWorkTime[i].getTime());
		}

		outState.putBoolean(String.valueOf(_ChkIsActive.getId()), _ChkIsActive.isChecked());
		outState.putLong("PROJECT_ID", _ProjectId);
	}

	/**
	 * Create view for fragment.
	 * 
	 * @param inflater
	 *            {@link LayoutInflater}
	 * @param container
	 *            {@link ViewGroup}.
	 * @param savedInstanceState
	 *            {@link Bundle}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return  inflater.inflate(R.layout.frag_worktime_weekday_edit, container, false);
	}

	/**
	 * Implements {@link ChangedInterfaces.OnProjectChanged#onChanged(Fragment, long, int)}
	 * 
	 * @param sender
	 *            {@link Fragment}
	 * @param id
	 *            id of Project
	 * @param position
	 *            position of Project
	 */
	@Override
	public void onChanged(Fragment sender, long id, int position) {
		_ProjectId = id;
	}

	/**
	 * Implements {@link ChangedInterfaces.OnProjectChanged#onChanged(Fragment, long[], int[])}
	 * 
	 * @param sender
	 *            {@link Fragment}
	 * @param ids
	 *            ids of Projects
	 * @param positions
	 *            positions of Projects
	 */
	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions) {
		// Only a single project selection is supported.
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Implementation of {@link OnKeyDown#onKeyDown(int, KeyEvent)}
	 * 
	 * @param keyCode
	 * @param event
	 * @return {@link Boolean}.TRUE if event is handled FALSE otherwise.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long parentId = _ID;

			// For a new definition with no parent changes, parentId stays at _ID (0 or less), so
			// no child rows are written either.
			if (_ID <= 0 && parentHasChanges()) {
				// Insert parent row and get the new Id
				_ChangesParent.put("wtd_type", _TYPE);
				// parentHasChanges() rebuilds _ChangesParent on every call, so this insert uses
				// the values from the call just above.
				Uri insertResult = getActivity().getContentResolver().insert(
						PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, _ChangesParent);
				// Get ID of inserted row
				Cursor parentData = getActivity().getContentResolver().query(insertResult,
						new String[] { "_id" }, null, null, null);
				// An empty cursor gives parentId -1, which skips the child writes below.
				if (parentData.moveToFirst()) {
					parentId = parentData.getLong(parentData.getColumnIndex("_id"));
				} else {
					parentId = -1;
				}
				parentData.close();
			} else if (parentHasChanges()) {
				// Update parent row
				getActivity().getContentResolver().update(
						PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION,
						_ChangesParent,
						"_id =?",
						new String[] { String.valueOf(_ID) });
			}

			// hasChanges() must run before the loops because it replaces every _Changes entry.
			boolean childrenChanged = hasChanges();
			// New definitions get all seven rows, even days whose entry holds only wtd_id and
			// wt_weekday. Nothing is written unless the parent insert returned an id above 0.
			if (_ID <= 0 && childrenChanged && parentId > 0) {
				// Insert new child rows
				for (int i = 0; i < _DayWorkTime.length; i++) {
					_Changes[i].put("wtd_id", parentId);
					_Changes[i].put("wt_weekday", i);
					getActivity().getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_WORK_TIME, _Changes[i]);
				}
			} else if(parentId > 0 && childrenChanged) {
				// Update child rows
				for (int i = 0; i < _DayWorkTime.length; i++) {
					// Days whose time equals the loaded baseline are left untouched.
					if (_Changes[i].size() > 0) {
						getActivity().getContentResolver().update(
								PreferenceContentProvider.CONTENT_URI_WORK_TIME,
								_Changes[i],
								"wtd_id =? AND wt_weekday =?",
								new String[] { String.valueOf(parentId), String.valueOf(i) });
					}
				}
			}

			// The activity finishes and the key is consumed whether or not anything was written.
			getActivity().finish();
			returnValue = true;
		}

		return returnValue;
	}

	/**
	 * Create loader manager.
	 * 
	 * @param id
	 *            {@link Integer}. id of this loader
	 * @param args
	 *            {@link Bundle}.
	 * @return {@link Loader} {@link Cursor}.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader returnValue = null;

		// The INIT and non-INIT ids run the same query. They differ only in whether onLoadFinished
		// also overwrites the visible fields.
		switch (id) {
			case _LM_SELECT_PARENT:
			case _LM_SELECT_PARENT_INIT:
				returnValue = new CursorLoader(
						getActivity(),
						PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION,
						WorkTimeDefinitionTable.COLUMN_ALL,
						"_id =?",
						new String[] { String.valueOf(_ID) }, null);
				break;

			case _LM_SELECT:
			case _LM_SELECT_INIT:
				returnValue = new CursorLoader(
						getActivity(), PreferenceContentProvider.CONTENT_URI_WORK_TIME,
						WorkTimeTable.COLUMN_ALL,
						"wtd_id =?",
						new String[] { String.valueOf(_ID) }, null);
				break;
		}

		return returnValue;
	}

	/**
	 * Is the loading of data complete, you can now update your user-display.
	 * 
	 * @param loader
	 *            {@link Loader} {@link Cursor}.
	 * @param data
	 *            {@link Cursor}.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case _LM_SELECT_PARENT:
				if (data != null) {
					initParentFields(data, false);
					// Children load only after the parent has loaded, so the project and active
					// flag are set before the per-day times.
					getLoaderManager().restartLoader(_LM_SELECT, null, this);
				}
				break;
			case _LM_SELECT_PARENT_INIT:
				if (data != null) {
					initParentFields(data, true);
					getLoaderManager().restartLoader(_LM_SELECT_INIT, null, this);
				}
				break;

			case _LM_SELECT:
				if (data != null) {
					initFields(data, false);
				}
				break;

			case _LM_SELECT_INIT:
				if(data != null) {
					initFields(data, true);
				}
				break;
		}
	}

	/**
	 * Called when a loader is reset; nothing to release here.
	 * 
	 * @param loader
	 *            {@link Loader} {@link Cursor}.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {}

	/**
	 * Implementation of {@link OnInsitializationCompleted#onInitializationCompleted(Fragment)}
	 * 
	 * @param sender
	 *            {@link Fragment} that was completed.
	 */
	@Override
	public void onInitializationCompleted(Fragment sender) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Starts loading the data for the fields.
	 * 
	 * @param sender
	 *            {@link Fragment} that must be initialized.
	 */
	@Override
	public void init(Fragment sender) {
		// After a restore the fields already hold the saved values, so only the baseline is
		// reloaded. Unsaved edits stay on screen and still count as changes against the database
		// values.
		if (_ReStart) {
			getLoaderManager().restartLoader(_LM_SELECT_PARENT_INIT, null, this);
		} else if (_ID > 0) {
			getLoaderManager().restartLoader(_LM_SELECT_PARENT, null, this);
		}
	}
	
	/**
	 * Collect changed work times.
	 * 
	 * @return {@link Boolean}. TRUE if there were changes FALSE otherwise
	 */
	private boolean hasChanges() {
		// A fresh array is built on every call, so after this method every slot is non-null. Day i
		// holds wt_worktime only if its time differs from the baseline.
		_Changes = new ContentValues[7];
		boolean returnValue = false;
		for (int i = 0; i < _DayWorkTime.length; i++) {
			_Changes[i] = new ContentValues();
			if (_InitWorkTime[i] != _DayWorkTime[i].getTime()) {
				_Changes[i].put("wt_worktime", _DayWorkTime[i].getTime());
				returnValue = true;
			}
		}

		return returnValue;
	}

	private boolean parentHasChanges() {
		boolean returnValue = false;
		_ChangesParent = new ContentValues();
		if (_InitProjectId != _ProjectId) {
			_ChangesParent.put("pj_id", _ProjectId);
		}

		if (_InitIsActive != _ChkIsActive.isChecked()) {
			_ChangesParent.put("wtd_active", _ChkIsActive.isChecked());
		}
		
		// True when the project or the active flag differs from the loaded values.
		returnValue = (_ChangesParent != null && _ChangesParent.size() > 0 ? true: false);
		
		return returnValue;
	}
	
	/**
	 * Initialize or reInitialize data-fields of parent.
	 * 
	 * @param data
	 *            {@link Cursor}.
	 * @param onlyInitFields
	 *            {@link Boolean}. TRUE if only the init fields must be refresh. FALSE otherwise.
	 */
	private void initParentFields(Cursor data, boolean onlyInitFields) {
		if (data.moveToFirst()) {
			_InitProjectId = data.getLong(data.getColumnIndex("pj_id"));
			// The flag is stored as a number, and any non-zero value means active.
			_InitIsActive =
					data.getShort(data.getColumnIndex("wtd_active")) != 0;
			if (!onlyInitFields) {
				_ChkIsActive.setChecked(_InitIsActive);
				((InitInterfaces.OnProjectInit) getActivity()).onInit(this, _InitProjectId, -1);
			}
		}
	}
	
	/**
	 * Initialize or reInitialize data-fields.
	 * 
	 * @param data
	 *            {@link Cursor}.
	 * @param onlyInitFields
	 *            {@link Boolean}. TRUE if only the init fields must be refresh. FALSE otherwise.
	 */
	private void initFields(Cursor data, boolean onlyInitFields) {
		// Initialize data-fields.
		data.moveToPosition(-1);
		while (data.moveToNext()) {
			int weekDay = data.getInt(data.getColumnIndex("wt_weekday"));
			// The stored weekday is used directly as an array index, so it must be 0 to 6 or this
			// throws ArrayIndexOutOfBoundsException.
			_InitWorkTime[weekDay] = data.getInt(data.getColumnIndex("wt_worktime"));
			if (!onlyInitFields) {
				_DayWorkTime[weekDay].setTime(_InitWorkTime[weekDay]);
			}
		}
	}
}
