/*
 * Lists the select entries of one report through a CursorLoader on the report-select URI, filtered
 * by the report id that onCreate reads from the activity's intent. onActivityCreated binds the
 * views, attaches an empty adapter and shows only the progress bar. Each onStart registers the
 * context menu and restarts the loader, and each onStop undoes both. onLoadFinished then swaps the
 * cursor into the adapter and shows either the list with its row count or the no-data view.
 */
package de.briberix.android.worktime.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationEntry;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * Lists the select entries of the report whose id came in the "id" intent extra. Add, edit and row
 * clicks are handed to the activity, and delete goes to ReportSelect.deleteSelect.
 */
public class ReportWizardSelectFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * Loader id used to create, restart and destroy the query and to route the loader callbacks to
	 * the right case.
	 */
	private static final int _LM_SELECT_LOAD = 1;

	/**
	 * Columns the adapter displays; the entry at index i fills the view at index i of
	 * _ColumnViews, so both must keep the same order and length (three here).
	 */
	private static final ColumnFormatTranslationList _AdapterColumnList = new ColumnFormatTranslationList();
	static {
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("rc_column_as_name", FormatTypeEnum.None, true));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("rs_as_name", FormatTypeEnum.None, true));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("cf_name", FormatTypeEnum.None, true));
	}

	/**
	 * Projection for the query; besides the three displayed columns it carries _id, which supplies
	 * the row ids handed to the click and context menu handlers.
	 */
	private static final String[] _SelectColumnList = new String[] {
			"_id", "rc_column_as_name", "rs_as_name", "cf_name" };

	private static final int[] _ColumnViews = new int[] { R.id.text_1x1, R.id.text_2x1, R.id.text_3x1 };

	private ListView _List;
	private TextView _EntryCount;
	private TextView _NoDataView;
	private ProgressBar _OnLoading;

	private AdvancedCursorAdapter _SelectAdapter;

	/**
	 * Stays NOT_DEFINIED when the intent has no "id" extra, and the query then binds
	 * String.valueOf of that constant as the report id.
	 */
	private long _ReportId = ISelected.NOT_DEFINIED;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// getExtras returns null when the intent was started without extras, so the lookup is
		// guarded.
		if (this.getActivity().getIntent().getExtras() != null) {
			Bundle ext = this.getActivity().getIntent().getExtras();
			if (ext.containsKey("id")) {
				_ReportId = ext.getLong("id");
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Find UI Elements
		this._List = (ListView) getView().findViewById(android.R.id.list);
		this._NoDataView = (TextView) getView().findViewById(R.id.no_data);
		this._OnLoading = (ProgressBar) getView().findViewById(R.id.loading_data);
		this._EntryCount = (TextView) getView().findViewById(R.id.lbl_count_value);

		// Prepare list views
		_SelectAdapter = new AdvancedCursorAdapter(this.getActivity(), R.layout.list_row_3x1, null, _AdapterColumnList, _ColumnViews, 0);

		this.setListAdapter(_SelectAdapter);

		// Prepare and show view
		_List.setVisibility(View.GONE);
		// Loading state: only the progress bar is visible until the first load finishes or is
		// reset.
		_OnLoading.setVisibility(View.VISIBLE);
		_NoDataView.setVisibility(View.GONE);

		// Prepare button
		Button cmdNewSelect = (Button) this.getView().findViewById(R.id.cmd_new_column);
		// The new-entry button passes -1 as both id and position, unlike row clicks, which pass
		// the row id; nothing happens if the activity does not implement OnReportSelected.
		cmdNewSelect.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
				if (getActivity() instanceof SelectedInterfaces.OnReportSelected) {
					((SelectedInterfaces.OnReportSelected) getActivity()).onSelected(ReportWizardSelectFragment.this, -1, -1);
				}
			}
		});
	}

	@Override
	public void onStart()
	{
		// Registered here and unregistered in onStop, so each start/stop cycle adds and removes
		// exactly one registration.
		this.registerForContextMenu(getActivity().findViewById(android.R.id.list));

		// restartLoader rather than initLoader re-runs the query on every start, which matches
		// destroyLoader in onStop.
		this.getLoaderManager().restartLoader(_LM_SELECT_LOAD, null, this);
		super.onStart();
	}

	@Override
	public void onStop()
	{
		this.unregisterForContextMenu(getActivity().findViewById(android.R.id.list));

		this.getLoaderManager().destroyLoader(_LM_SELECT_LOAD);
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_report_wizard_2_list, container, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the list gets the edit/delete menu; other views fall through to the superclass.
		if (v.getId() == android.R.id.list) {
			getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.id is the adapter's id for the long-pressed row, which comes from the cursor's _id
		// column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.mnu_edit:
			if (this.getActivity() instanceof SelectedInterfaces.OnReportSelected) {
				((SelectedInterfaces.OnReportSelected) this.getActivity()).onSelected(ReportWizardSelectFragment.this, info.id, -1);
			}
			break;

		case R.id.mnu_delete:
			// The provider takes no deletes of select rows, so the row is deleted by its _id
			// through ReportSelect, and the list is queried again.
			new ReportSelect(getActivity(), info.id).deleteSelect();
			this.getLoaderManager().restartLoader(_LM_SELECT_LOAD, null, this);
			break;

		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		// The clicked row's id is forwarded with -1 as position, the same shape the edit menu item
		// uses.
		if (getActivity() instanceof SelectedInterfaces.OnReportSelected) {
			((SelectedInterfaces.OnReportSelected) getActivity()).onSelected(ReportWizardSelectFragment.this, id, -1);
		}

		super.onListItemClick(l, v, position, id);
	}

	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extra)
	{
		CursorLoader returnValue = null;

		switch (loaderId) {
		case _LM_SELECT_LOAD: {
			// Rows are ordered by rs_order; rs_as_name only breaks ties between equal order
			// values.
			String sortOrder = "rs_order ASC,rs_as_name ASC";

			// The placeholder is bound to the report id as a string, e.g. report 7 gives rp_id =
			// "7".
			returnValue = new CursorLoader(
					this.getActivity(),
					ReportContentProvider.CONTENT_URI_REPORT_SELECT,
					_SelectColumnList,
					"rp_id =?",
					new String[] { String.valueOf(_ReportId) },
					sortOrder);

			break;
		}
		default:
			break;
		}

		// Returns null for any id other than _LM_SELECT_LOAD.
		return returnValue;
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId()) {
		case _LM_SELECT_LOAD:
			if (_SelectAdapter != null) {
				_SelectAdapter.swapCursor(data);
			}

			// A null or empty cursor shows the no-data view with count "0"; a cursor with 3 rows
			// shows the list and the label "3".
			if (data != null && data.getCount() > 0) {
				this._List.setVisibility(View.VISIBLE);
				this._OnLoading.setVisibility(View.GONE);
				this._NoDataView.setVisibility(View.GONE);
				this._EntryCount.setText(String.valueOf(data.getCount()));
			} else {
				this._List.setVisibility(View.GONE);
				this._OnLoading.setVisibility(View.GONE);
				this._NoDataView.setVisibility(View.VISIBLE);
				this._EntryCount.setText("0");
			}

			break;
		default:
			break;
		}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch (loader.getId()) {
		case _LM_SELECT_LOAD:
			if (_SelectAdapter != null) {
				_SelectAdapter.swapCursor(null);
			}

			// After a reset the view shows the same no-data state as an empty result.
			this._List.setVisibility(View.GONE);
			this._OnLoading.setVisibility(View.GONE);
			this._NoDataView.setVisibility(View.VISIBLE);
			this._EntryCount.setText("0");

			break;
		default:
			break;
		}
	}

}
