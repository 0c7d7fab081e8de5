/*
 * Shows the report table as a list, loading rows in the background through a CursorLoader on the
 * report content provider and binding them with AdvancedCursorAdapter. onCreate fills the shared
 * static column list. onActivityCreated builds the adapter from that list, shows only the progress
 * bar and starts the loader. onLoadFinished and onLoaderReset then swap the cursor and switch
 * between the list, the no-data text and the count label. Item clicks, the new-report button and
 * the edit context entry are passed to the host activity through
 * SelectedInterfaces.OnReportSelected, but only when the activity implements it.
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
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class ReportListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/** Konstante um Lademanager zu identifizieren (Tabelle report) */
	private final static int _LM_REPORT_LOAD = 1;

	/** Spaltenauswahl für Berichte */
	private final static ColumnFormatTranslationList _AdapterColumnList = new ColumnFormatTranslationList();

	/**
	 * Projection handed to the loader; every column named in _AdapterColumnList must appear here.
	 */
	private final static String[] _SelectColumnList = new String[] {
			"_id", "rp_name", "rp_comment",
			"rp_is_active" };

	/**
	 * Matched by position to the three entries added in onCreate: rp_name goes to text_1x1,
	 * rp_comment to text_2x1 and rp_is_active to the check view.
	 */
	private final static int[] _ColumnViews = new int[] { R.id.text_1x1,
			R.id.text_2x1, R.id.text_3x1_check };

	private TextView _NoDataView;
	private ProgressBar _OnLoading;
	private TextView _EntryCount;
	private ListView _List;

	/** Adapter für das Anzeigen der Berichte in einer Liste */
	private AdvancedCursorAdapter _ReportAdapter;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list is static and shared by all instances, so it is cleared before refilling.
		// Without the clear, each new fragment would append three more entries, and they would no
		// longer line up with _ColumnViews.
		_AdapterColumnList.clear();
		_AdapterColumnList.add(new ColumnFormatTranslationEntry(
				"rp_name", FormatTypeEnum.None, true));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry(
				"rp_comment", FormatTypeEnum.None, true));
		_AdapterColumnList.add(new ColumnFormatTranslationEntry(
				"rp_is_active", FormatTypeEnum.Bool, false));
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_List = (ListView) getView().findViewById(android.R.id.list);
		_NoDataView = (TextView) getView().findViewById(R.id.no_data);
		_OnLoading = (ProgressBar) getView().findViewById(R.id.loading_data);
		_EntryCount = (TextView) getView().findViewById(R.id.lbl_count_value);

		// Created with a null cursor; the rows arrive later through swapCursor in onLoadFinished.
		_ReportAdapter = new AdvancedCursorAdapter(getActivity(),
				R.layout.list_row_2x1x1check, null, _AdapterColumnList,
				_ColumnViews, 0);

		this.setListAdapter(_ReportAdapter);
		// Until the loader delivers, only the progress bar is visible.
		_List.setVisibility(View.GONE);
		_OnLoading.setVisibility(View.VISIBLE);
		_NoDataView.setVisibility(View.GONE);

		// Loader starten
		getLoaderManager().initLoader(_LM_REPORT_LOAD, null, this);

		// Button anbinden
		final Button cmdNewReport = (Button) getView()
				.findViewById(R.id.cmd_new_report);
		// Passes -1 as the position, which no list row has, so the host can tell the new-report
		// button apart from a row selection.
		cmdNewReport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Alle Activity in denen das Fragment eingebettet ist muss das
				// Interface für die Rückgabe an das Fragment implementieren
				// Dieses Interface wird aus dem Fragment heraus aufgerufen
				if (getActivity() instanceof SelectedInterfaces.OnReportSelected) {
					((SelectedInterfaces.OnReportSelected) getActivity())
							.onSelected(ReportListFragment.this, -1, -1);
				}
			}
		});
	}

	@Override
	public void onStart() {
		// Paired with the unregister call in onStop, so the context menu works only while the
		// fragment is started.
		registerForContextMenu(getActivity().findViewById(android.R.id.list));
		super.onStart();
	}

	@Override
	public void onStop() {
		unregisterForContextMenu(getActivity().findViewById(android.R.id.list));
		super.onStop();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_report_list, container, false);
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo) {
		// Context Menu
		if (v.getId() == android.R.id.list) {
			getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete,
					menu);
			// Only the edit entry stays in the menu shown for list rows.
			menu.removeItem(R.id.mnu_delete);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The cast relies on the menu coming from the list, where item info is an
		// AdapterContextMenuInfo.
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.mnu_edit:
			if (getActivity() instanceof SelectedInterfaces.OnReportSelected) {
				((SelectedInterfaces.OnReportSelected) getActivity())
						.onSelected(ReportListFragment.this, info.id,
								info.position);
			}
			break;
		case R.id.mnu_delete:
			// Deletes the single row whose _id equals the long-pressed item's id.
			getActivity().getContentResolver().delete(
					ReportContentProvider.CONTENT_URI_REPORT,
					"_id =?",
					new String[] { String.valueOf(info.id) });
			break;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onListItemClick(final ListView l, final View v,
			final int position, final long id) {
		// Alle Activity in denen das Fragment eingebettet ist muss das
		// Interface für die Rückgabe an das Fragment implementieren
		// Dieses Interface wird aus dem Fragment heraus aufgerufen
		if (getActivity() instanceof SelectedInterfaces.OnReportSelected) {
			((SelectedInterfaces.OnReportSelected) getActivity())
					.onSelected(ReportListFragment.this, id, position);
		}
		super.onListItemClick(l, v, position, id);
	}

	// Loader Callbacks
	@Override
	public Loader<Cursor> onCreateLoader(final int loaderId, final Bundle extra) {
		Loader<Cursor> returnValue = null;
		switch (loaderId) {
		// Report
		case _LM_REPORT_LOAD:
			// Ascending order on the flag lists rows with lower rp_is_active values first, for
			// example 0 before 1.
			final String sortOrder = "rp_is_active ASC";
			returnValue = new CursorLoader(getActivity(),
					ReportContentProvider.CONTENT_URI_REPORT,
					_SelectColumnList, null, null, sortOrder);
			break;
		}
		// Any loader id other than _LM_REPORT_LOAD yields null.
		return returnValue;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
		switch (loader.getId()) {
		case _LM_REPORT_LOAD:
			if (_ReportAdapter != null) {
				_ReportAdapter.swapCursor(data);
			}
			// A null or empty cursor shows the no-data text and a count of "0". A cursor with 5
			// rows shows the list and "5".
			if (data != null && data.getCount() > 0) {
				_List.setVisibility(View.VISIBLE);
				_OnLoading.setVisibility(View.GONE);
				_NoDataView.setVisibility(View.GONE);
				_EntryCount.setText(String.valueOf(data.getCount()));
			} else {
				_List.setVisibility(View.GONE);
				_OnLoading.setVisibility(View.GONE);
				_NoDataView.setVisibility(View.VISIBLE);
				_EntryCount.setText("0");
			}
			break;
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader) {
		switch (loader.getId()) {
		case _LM_REPORT_LOAD:
			// Detaches the cursor so the adapter stops using it once the loader releases it; the
			// view then falls back to the empty state.
			if (_ReportAdapter != null) {
				_ReportAdapter.swapCursor(null);
			}
			_List.setVisibility(View.GONE);
			_OnLoading.setVisibility(View.GONE);
			_NoDataView.setVisibility(View.VISIBLE);
			_EntryCount.setText("0");
			break;
		}
	}
}
