/*
 * Shows the active projects in a spinner and reports the user's choice to the host activity. Each
 * onStart restarts a CursorLoader, and onLoadFinished puts its rows into the adapter. The activity
 * can set the selection through onInit, by id or by position; the request is stored and applied
 * again after every load, so it also works when it arrives before the rows do. _IsInitialized
 * stays false from onStart until the first load completes; while it is false, selection events are
 * not passed to the activity. setWithAll changes the query filter and reloads the list.
 */
package de.briberix.android.worktime.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class ProjectSelectorSpinnerFragment extends SherlockFragment implements IWithAll, LoaderManager.LoaderCallbacks<Cursor>, IDeactivatable, InitInterfaces.OnProjectInit
{
	/**
	 * Intent extra key; when it is true, the adapter is built with the _pref layout variants.
	 */
	public static final String FOR_PREFERENCES = "for_prefs";
	
	private static final int _LM_PROJECTS = 1;
	
	/**
	 * Rows are read through PreferenceContentProvider; pj_name and pj_comment are listed in the
	 * same order as the view ids in _ColumnViews.
	 */
	private static final String[] _PROJECT_PROJECTION = new String[] { "_id", "pj_name", "pj_comment" };
	private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
	
	static {
		_ColumnList.add("pj_name", FormatTypeEnum.None, true);
		_ColumnList.add("pj_comment", FormatTypeEnum.None, true);
	}
	
	private static final int[] _ColumnViews = new int[] { R.id.line1, R.id.line2 };
	
	/**
	 * When true, the query also requires pj_all = 1.
	 */
	private boolean _WithAll = false;
	private Spinner _ProjectSpinner = null;
	private AdvancedCursorAdapter _ProjectsAdapter = null;
	
	private boolean _InPrefs = false;
	
	/**
	 * Reset to false in onStart and set to true by onLoadFinished or onLoaderReset; the listener
	 * reports selections to the activity only while it is true.
	 */
	private boolean _IsInitialized = false;
	/**
	 * Stored by every onInit call so that onLoadFinished can apply the same request again once the
	 * cursor is loaded.
	 */
	private long _InitId = ISelected.NONE_SELECTED;
	private int _InitPosition = -1;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// The intent may have no extras at all, so _InPrefs keeps false unless FOR_PREFERENCES is
		// present.
		if (getActivity().getIntent().getExtras() != null)
		{
			Bundle extra = getActivity().getIntent().getExtras();
			if (extra.containsKey(FOR_PREFERENCES))
				_InPrefs = extra.getBoolean(FOR_PREFERENCES);
		}
		
		_ProjectSpinner = (Spinner)getView().findViewById(R.id.sel_items);
		// The adapter starts with no cursor; rows arrive through swapCursor in onLoadFinished.
		_ProjectsAdapter = new AdvancedCursorAdapter(getActivity(), (_InPrefs)?R.layout.spinner_2line_item_pref:R.layout.spinner_2line_item, null, _ColumnList, _ColumnViews, 0);
		_ProjectsAdapter.setViewResource((_InPrefs)?R.layout.spinner_1line_item_pref:R.layout.spinner_1line_item);
		
		if (_ProjectSpinner != null)
			_ProjectSpinner.setAdapter(_ProjectsAdapter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_selector_spinner, container, false);
	}
	
	@Override
	public void onStart()
	{
		// Set before the listener is attached, so selection changes made while the reload runs are
		// not reported as user choices.
		_IsInitialized = false;
		if (_ProjectSpinner != null)
			_ProjectSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
				{
					if (_IsInitialized && (getActivity() instanceof SelectedInterfaces.OnProjectSelected))
						((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(ProjectSelectorSpinnerFragment.this, id, position);
				}
				
				@Override
				public void onNothingSelected(AdapterView<?> parent)
				{
					if (_IsInitialized && (getActivity() instanceof SelectedInterfaces.OnProjectSelected))
						((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(ProjectSelectorSpinnerFragment.this, ISelected.NONE_SELECTED, -1);
				}
			});
		// A restart, not initLoader, so the query runs again on each start and picks up the
		// current _WithAll value.
		getLoaderManager().restartLoader(_LM_PROJECTS, null, this);
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		// Removing the listener means no selection callbacks reach the activity while the fragment
		// is stopped.
		if (_ProjectSpinner != null)
			_ProjectSpinner.setOnItemSelectedListener(null);
		super.onStop();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras)
	{
		CursorLoader curLoader = null;
		
		switch (loaderId)
		{
			case _LM_PROJECTS:
				// Example: with _WithAll true the selection is "pj_is_active =1 AND pj_all = 1";
				// with false, only active projects are returned. Any other loader id returns null.
				String sql = "pj_is_active =1" + (_WithAll?" AND pj_all = 1":""); 
				curLoader = new CursorLoader(getActivity(), PreferenceContentProvider.CONTENT_URI_PROJECT, _PROJECT_PROJECTION, sql, null, null);
				break;
		}
		
		return curLoader;
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId())
		{
			case _LM_PROJECTS:
				if (_ProjectsAdapter != null)
					_ProjectsAdapter.swapCursor(data);
				break;
		}
		
		// The flag is set before onInit runs, so the selection restored there is not blocked by
		// it.
		_IsInitialized = true;
		// Example: onInit(null, 7, -1) arrives while the spinner is still empty, and the id loop
		// finds nothing. Here _InitId is 7, so the search runs again against the loaded rows.
		if (_InitId > 0 || _InitPosition >= 0)
			onInit(this, _InitId, _InitPosition);
		
		if (getActivity() instanceof OnInsitializationCompleted)
			((OnInsitializationCompleted)getActivity()).onInitializationCompleted(this);
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch (loader.getId())
		{
			case _LM_PROJECTS:
				if (_ProjectsAdapter != null)
					_ProjectsAdapter.swapCursor(null);
				break;
		}
		
		_IsInitialized = true;
	}

	@Override
	public void setEnabled(Fragment sender, boolean enabled)
	{
		if (_ProjectSpinner != null)
			_ProjectSpinner.setEnabled(enabled);
	}

	@Override
	public void setWithAll(boolean withAll)
	{
		_WithAll = withAll;
		getLoaderManager().restartLoader(_LM_PROJECTS, null, this);
	}

	@Override
	public void onInit(Fragment sender, long id, int position)
	{
		_InitId = id;
		_InitPosition = position;
		
		// A position of 0 or more with an id of 0 or less selects by position; otherwise the loop
		// looks for the row whose adapter id equals id. Example: (0, 2) selects item 2, and (5,
		// -1) selects the row with _id 5 if it is in the list.
		if ((_ProjectSpinner != null) && (_ProjectsAdapter != null) && (position >= 0 && id <= 0)) //INFO: Init over position
			_ProjectSpinner.setSelection(position);
		else if ((_ProjectSpinner != null) && (_ProjectsAdapter != null)) //INFO: Init over id
			for (int i = 0; i < _ProjectSpinner.getCount(); i++)
				if (_ProjectsAdapter.getItemId(i) == id)
				{
					_ProjectSpinner.setSelection(i);
					break;
				}
	}

	@Override
	public void onInit(Fragment sender, long[] ids, int[] positions)
	{
		// Only single selection is supported here.
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}
}
