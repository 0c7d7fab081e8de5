/*
 * Shows all pause graduation rows in a list, ordered by pg_active and then pg_start, together with
 * a row count and separate loading and empty views. A single CursorLoader feeds an
 * AdvancedCursorAdapter, which formats the three time columns as HourMinuteTimeSpan and the active
 * flag as Bool. Clicking a row, choosing edit in its context menu or pressing the new button hands
 * an id to the hosting activity, but only when that activity implements
 * SelectedInterfaces.OnPauseDefinitionSelected. Delete removes the row directly through the
 * content provider.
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
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class PauseGraduationListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor> 
{
	// VARIABLEN
	private static final int _LM_PAUSE_GRAD_LOAD = 1;
	
	/**
	 * Static, so every instance shares it. onCreate clears it before adding entries, which keeps
	 * re-created fragments from piling up duplicates. Its four entries line up in order with the
	 * four _ColumnViews.
	 */
	private static final ColumnFormatTranslationList _AdapterColumnList = new ColumnFormatTranslationList();
	/**
	 * Loader projection: _id plus the four displayed columns. The delete in onContextItemSelected
	 * matches on _id using the row id the list reports.
	 */
	private static final String[] _SelectColumnList = { "_id",
														"pg_start",
														"pg_end",
														"pg_duartion",
														"pg_active" };
	private static final int[] _ColumnViews = { R.id.text_1x1,
												 R.id.text_2x1,
												 R.id.text_3x1,
												 R.id.text_4x1_check };
	private ListView _List 									= null;
	private TextView _NoDataView 							= null;
	private ProgressBar _OnLoading							= null;
	private TextView _EntryCount							= null;
	private AdvancedCursorAdapter _PauseGraduationAdapter	= null;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_AdapterColumnList.clear();
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("pg_start", FormatTypeEnum.HourMinuteTimeSpan, false));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("pg_end", FormatTypeEnum.HourMinuteTimeSpan, false));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("pg_duartion", FormatTypeEnum.HourMinuteTimeSpan, false));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("pg_active", FormatTypeEnum.Bool, false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this._List 			= (ListView)this.getView().findViewById(android.R.id.list);
		this._NoDataView 	= (TextView)this.getView().findViewById(R.id.no_data);
		this._OnLoading 	= (ProgressBar)this.getView().findViewById(R.id.loading_data);
		this._EntryCount	= (TextView)this.getView().findViewById(R.id.lbl_count_value);
		
		// Starts without a cursor; onLoadFinished supplies one.
		this._PauseGraduationAdapter = new AdvancedCursorAdapter( this.getActivity()
																, R.layout.list_row_3x1x1check
																, null
																, _AdapterColumnList
																, _ColumnViews
																, 0 );
		this.setListAdapter(this._PauseGraduationAdapter);
		
		// Only the progress bar is visible until the first load finishes.
		this._List.setVisibility(View.GONE);
		this._OnLoading.setVisibility(View.VISIBLE);
		this._NoDataView.setVisibility(View.GONE);
		
		// initLoader reuses an existing loader with this id, for example after a rotation, instead
		// of querying again.
		this.getLoaderManager().initLoader(_LM_PAUSE_GRAD_LOAD, null, this);	
		
		Button cmdNewPauseDefinition = (Button)this.getView().findViewById(R.id.cmd_new_puase_grad);
		cmdNewPauseDefinition.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes -1 with position 0 instead of a row id; the edit fragment in this package
				// treats an id of 0 or below as a new entry.
				if (PauseGraduationListFragment.this.getActivity() instanceof SelectedInterfaces.OnPauseDefinitionSelected) {
					((SelectedInterfaces.OnPauseDefinitionSelected)PauseGraduationListFragment.this.getActivity()).onSelected(PauseGraduationListFragment.this, -1L, 0);
				}
			}
		});
	}
	
	@Override
	public void onStart() {
		// Registering here and unregistering in onStop ties the context menu to the fragment's
		// started lifetime.
		this.registerForContextMenu(this.getActivity().findViewById(android.R.id.list));
		super.onStart();
	}
	
	@Override
	public void onStop() {
		this.unregisterForContextMenu(this.getActivity().findViewById(android.R.id.list));
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_pause_grad_list, container, false);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list view gets the edit/delete menu.
		if (v.getId() == android.R.id.list) {
			this.getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu was opened on the list, so its info carries the row id and position of the
		// long-pressed item.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.mnu_edit: 
			if (this.getActivity() instanceof SelectedInterfaces.OnPauseDefinitionSelected) {
				((SelectedInterfaces.OnPauseDefinitionSelected)this.getActivity()).onSelected(this, info.id, info.position);
			}
			break;
		case R.id.mnu_delete: 
			// Removes the row by its _id. The list is not changed here; it shows the removal only
			// when the loader delivers new data.
			this.getActivity().getContentResolver().delete(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION, "_id =?", new String[] { String.valueOf(info.id) });
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (this.getActivity() instanceof SelectedInterfaces.OnPauseDefinitionSelected) {
			((SelectedInterfaces.OnPauseDefinitionSelected)this.getActivity()).onSelected(this, id, position);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extra) {
		CursorLoader returnValue = null;
		switch (loaderId) {
			case _LM_PAUSE_GRAD_LOAD: 
				// pg_active is sorted before pg_start, so rows are grouped by the active flag and
				// ordered by start time within each group; for example, a flag of 0 lists before
				// 1.
				String sortOder = "pg_active ASC,pg_start ASC";
				returnValue = new CursorLoader(this.getActivity()
												, PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION
												, _SelectColumnList
												, null
												, null
												, sortOder );
				break;
			default: break;
		}
		return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case _LM_PAUSE_GRAD_LOAD:
				if (this._PauseGraduationAdapter != null) {
					// swapCursor does not close the previous cursor, because the loader owns and
					// closes it.
					this._PauseGraduationAdapter.swapCursor(data);
				}
				
				// A null or empty cursor shows the no-data view with a count of 0; otherwise the
				// list is shown with its row count.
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
			default: break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
			case _LM_PAUSE_GRAD_LOAD:
				if (this._PauseGraduationAdapter != null) {
					// Drops the adapter's reference before the loader closes the cursor, then
					// shows the empty state with a count of 0.
					this._PauseGraduationAdapter.swapCursor(null);
				}

				this._List.setVisibility(View.GONE);
				this._OnLoading.setVisibility(View.GONE);
				this._NoDataView.setVisibility(View.VISIBLE);
			
				this._EntryCount.setText("0");
				break;
			default: break;
		}
	}
}
