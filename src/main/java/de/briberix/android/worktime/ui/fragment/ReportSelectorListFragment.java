/*
 * Lists active reports for the user to pick from and reports both clicks and programmatic
 * selections to the hosting activity. onStart attaches the click listener and restarts the loader.
 * onLoadFinished swaps the cursor into the adapter, marks the fragment initialised, replays any
 * stored onInit request and notifies an activity that implements OnInsitializationCompleted.
 * onInit selects a row by position or, when no position is given, by searching for the id, then
 * forwards the result through OnReportSelected once loading has finished. setWithAll changes the
 * query filter and reloads.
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
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class ReportSelectorListFragment extends SherlockListFragment implements
		InitInterfaces.OnReportInit, LoaderManager.LoaderCallbacks<Cursor>, IWithAll {

	private static final int _LM_REPORTS = 1;

	private static final String[] _REPORT_PROJECTION = new String[] {
			"_id", "rp_name", "rp_comment" };

	/**
	 * Static and shared by all instances; both entries are added once in the static block below.
	 */
	private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
	private static final int[] _ColumnViews;

	private ListView _ReportList = null;
	private AdvancedCursorAdapter _ReportAdapter = null;
	/**
	 * False from onStart until a load finishes or resets. While it is false, clicks and onInit do
	 * not reach the activity.
	 */
	private boolean _IsInitialized = false;
	/**
	 * -200 and -1 mean no stored init request, so a finished load selects nothing by itself: a
	 * selection of its own would be stored as the last report before the activity restores it.
	 */
	private long _InitId = ISelected.NONE_SELECTED;
	/**
	 * A value of -1 means no stored position; onLoadFinished replays onInit only when this is 0 or
	 * more, or when _InitId is positive.
	 */
	private int _InitPosition = -1;

	private boolean _WithAll = false;

	static {
		_ColumnList.add("rp_name", FormatTypeEnum.None, true);
		_ColumnList.add("rp_comment", FormatTypeEnum.None, true);
		_ColumnViews = new int[] { R.id.line1, R.id.line2 };
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_ReportList = getListView();
		_ReportAdapter = new AdvancedCursorAdapter(getActivity(),
				R.layout.spinner_2line_item, null, _ColumnList, _ColumnViews,
				0);
		if (_ReportList != null) _ReportList.setAdapter(_ReportAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_selector_list, container, false);
	}

	@Override
	public void onStart() {
		// Reset on each start because the loader is restarted below, so the list content is stale
		// until the load completes.
		_IsInitialized = false;
		if (_ReportList != null ) _ReportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adaperView, View view, int position, long id) {
				if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportSelected) {
					((SelectedInterfaces.OnReportSelected)getActivity()).onSelected(ReportSelectorListFragment.this, id, position);
				}
			}
		});
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
		super.onStart();
	}

	@Override
	public void onStop() {
		if (_ReportList != null) _ReportList.setOnItemClickListener(null);
		super.onStop();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
		CursorLoader curLoader = null;
		// When _WithAll is true, only active reports are required. Otherwise, reports with rt_id 3
		// are also excluded.
		String withAll = _WithAll ? "" : " AND rt_id <>3";
		switch (id) {
		case _LM_REPORTS:
			curLoader = new CursorLoader(getActivity(),
					ReportContentProvider.CONTENT_URI_REPORT, _REPORT_PROJECTION,
					"rp_is_active =1" + withAll, null, null);
			break;
		}
		return curLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case _LM_REPORTS:
			if (_ReportAdapter != null) {
				_ReportAdapter.swapCursor(data);
			}
			break;
		}
		_IsInitialized = true;
		// A request that arrived before the rows existed could not find its row, so it is replayed
		// now that the cursor is bound.
		if (_InitId > 0 || _InitPosition >= 0) onInit(this, _InitId, _InitPosition);
		if (getActivity() instanceof OnInsitializationCompleted) {
			((OnInsitializationCompleted)getActivity()).onInitializationCompleted(this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case _LM_REPORTS:
			if (_ReportAdapter != null) {
				_ReportAdapter.swapCursor(null);
			}
			break;
		}
		// Reset also counts as initialised, so clicks and onInit are forwarded even with an empty
		// adapter.
		_IsInitialized = true;
	}

	@Override
	public void onInit(Fragment sender, long id, int position) {
		_InitId = id;
		_InitPosition = position;
		// A non-negative position wins over the id, and the id is then read back from that row so
		// the two agree. For example, onInit(sender, 42, 2) selects row 2 and reports row 2's id.
		// With a negative position, the row whose id matches is searched for instead.
		if (_ReportList != null && _ReportAdapter != null && position >= 0) {
			_ReportList.setSelection(position);
			_InitId = _ReportList.getItemIdAtPosition(position);
		} else if (_ReportList != null && _ReportAdapter != null) {
			// Linear search over the loaded rows. If no row matches, nothing is selected and the
			// stored position keeps the value that was passed in.
			for (int i = 0; i < _ReportList.getCount(); i++) {
				if (_ReportAdapter.getItemId(i) == id) {
					_ReportList.setSelection(i);
					_InitPosition = i;
					break;
				}
			}
		}
		if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportSelected) {
			((SelectedInterfaces.OnReportSelected)getActivity()).onSelected(this, _InitId, _InitPosition);
		}
	}

	@Override
	public void onInit(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void setWithAll(boolean withAll) {
		// The filter is read only when the loader is created, so it takes effect only through this
		// restart.
		_WithAll = withAll;
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
	}

}
