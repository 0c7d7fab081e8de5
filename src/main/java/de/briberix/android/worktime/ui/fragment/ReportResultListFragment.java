/*
 * Shows the rows of one report as a table whose header captions and row layout are chosen from
 * that report's own column definitions. A report id arrives through onChanged, which stores it and
 * restarts the loader, and init reloads whatever id is current. onCreateLoader queries the
 * report-data URI for that id. onLoadFinished passes the cursor to initReportList and then
 * switches between the list, the progress bar and the no-data text. initReportList rebuilds the
 * column formats, inflates the header and row layouts that match the cursor's column count, and
 * installs a fresh adapter. The views looked up in onActivityCreated are used by every later
 * callback, so those callbacks rely on it having run first.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.db.reporting.ReportDefinition;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;

public class ReportResultListFragment extends SherlockListFragment implements ChangedInterfaces.OnReportChanged, LoaderManager.LoaderCallbacks<Cursor>, OnInsitializationCompleted {

	/**
	 * Starts as NONE_SELECTED and is read inside onCreateLoader, so it must be assigned before the
	 * loader is restarted.
	 */
	private long _ReportId = ISelected.NONE_SELECTED;
	
	private ViewGroup _ColumnsHolder;
	private LinearLayout _RowHolder;
	private ListView _List;
	private AdvancedCursorAdapter _ReportAdapter;
	private TextView _NoDataView;
	private ProgressBar _OnLoading;
	private TextView _EntryCount;
	
	private static final int _LM_REPORTS = 2;

	public ReportResultListFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_List = (ListView)getView().findViewById(android.R.id.list);
		_NoDataView = (TextView)getView().findViewById(R.id.no_data);
		_OnLoading = (ProgressBar)getView().findViewById(R.id.loading_data);
		_EntryCount = (TextView)getView().findViewById(R.id.lbl_count_value);
		_ColumnsHolder = (ViewGroup)getView().findViewById(R.id.column_captions);
		_RowHolder = new LinearLayout(getActivity());
		_RowHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		_RowHolder.setOrientation(LinearLayout.VERTICAL);
		_RowHolder.setId(1001);
		// Placeholder adapter with an empty column list and no target views, so the list has an
		// adapter before the first load; initReportList replaces it on every load.
		_ReportAdapter = new AdvancedCursorAdapter(getActivity(), R.layout.list_row_4x2, null, new ColumnFormatTranslationList(), new int[0], 0);
		setListAdapter(_ReportAdapter);
		// Starts in the loading state: the spinner stays visible until onLoadFinished or
		// onLoaderReset picks the final state.
		_List.setVisibility(View.GONE);
		_OnLoading.setVisibility(View.VISIBLE);
		_NoDataView.setVisibility(View.GONE);
		_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			}
		});
	}
	
	@Override
	public void onStart() {
		// Registered here and unregistered in onStop, so registration only lasts while the
		// fragment is started.
		this.registerForContextMenu(getActivity().findViewById(android.R.id.list));
		super.onStart();
	}
	
	@Override
	public void onStop() {
		this.unregisterForContextMenu(getActivity().findViewById(android.R.id.list));
		super.onStop();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_report_result_list, container, false);
	}

	@Override
	public void onChanged(Fragment sender, long id, int position) {
		// Goes back to the loading state so the previous report's rows are hidden while the new
		// one loads.
		_List.setVisibility(View.GONE);
		_OnLoading.setVisibility(View.VISIBLE);
		_NoDataView.setVisibility(View.GONE);
		_ReportId = id;
		// The selection argument captures _ReportId when the loader is created, so the loader must
		// be restarted rather than reused to pick up the new id.
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
	}
	
	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
		// Any loader id other than _LM_REPORTS gets null.
		CursorLoader returnValue = null;
		switch(id) {
			case _LM_REPORTS:
				// A null projection returns every column of the report, and initReportList relies
				// on that column count. The selection limits rows to the current report id and to
				// rt_id not equal to 3.
				returnValue = new CursorLoader(
						getActivity(),
						ReportContentProvider.CONTENT_URI_REPORT_DATA,
						null,
						"_id =? AND rt_id <>3",
						new String[] {String.valueOf(_ReportId)},
						null
					);
				break;
		}
		return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case _LM_REPORTS:
				initReportList(data);
				break;
		}
		// A null or empty cursor shows the no-data text with a count of "0". A cursor with 12 rows
		// shows the list and the text "12".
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
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Reset always ends in the no-data state. Swapping in null makes the adapter release the
		// cursor that the loader is about to close.
		_List.setVisibility(View.GONE);
		_OnLoading.setVisibility(View.GONE);
		_NoDataView.setVisibility(View.VISIBLE);
		_EntryCount.setText("0");
		switch (loader.getId()) {
			case _LM_REPORTS:
				if (_ReportAdapter != null) {
					_ReportAdapter.swapCursor(null);
				}
				break;
		}
	}

	@Override
	public void onInitializationCompleted(Fragment sender) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void init(Fragment sender) {
		// Reloads the report currently held in _ReportId without changing it.
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
	}
	
	/**
	 * Turns the report's column definitions into adapter formats and a matching layout, then binds
	 * the cursor to a new adapter. A null cursor leaves the current adapter and headers untouched.
	 */
	private void initReportList(Cursor data) {
		if (data != null) {
			ColumnFormatTranslationList adapterColumnList = new ColumnFormatTranslationList();
			int[] columnViews = null;
			int rowViewId = 0;
			
			// The header loop below walks this same column list in the same order, so captions
			// line up with the format entries built here.
			ReportDefinition report = new ReportDefinition(getActivity(), _ReportId);
			
			for (ReportSelect column : report.getReportSelectColumns()) {
				if ("_id".equals(column.getColumnName())) continue; // remove id
				// Each column's data type and display format decide its FormatTypeEnum. For
				// example, a TIME column with MEDIUM format becomes MediumTime. Date-like types
				// fall back to None for unrecognised formats. A data type without a case here adds
				// no entry at all.
				switch (column.getColumnDataType()) {
					case DATE:
						switch(column.getColumnDisplayFormat()) {
							case LONG:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.LongDate, false);
								break;
							case FULL:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.FullDate, false);
								break;
							case MEDIUM:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.MediumDate, false);
								break;
							case SHORT:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.ShortDate, false);
								break;
							default:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.None, false);
						}
						break;
					case DATETIME:
						switch(column.getColumnDisplayFormat()) {
							case LONG:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.LongDateTime, false);
								break;
							case FULL:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.FullDateTime, false);
								break;
							case MEDIUM:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.MediumDateTime, false);
								break;
							case SHORT:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.ShortDateTime, false);
								break;
							default:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.None, false);
						}
						break;
					case TIME:
						switch(column.getColumnDisplayFormat()) {
							case LONG:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.LongTime, false);
								break;
							case FULL:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.FullTime, false);
								break;
							case MEDIUM:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.MediumTime, false);
								break;
							case SHORT:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.ShortTime, false);
								break;
							default:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.None, false);
						}
						break;
					// Time differences pick a span granularity. LONG, FULL and any other format
					// give days, hours and minutes; MEDIUM gives hours and minutes; SHORT gives
					// minutes only.
					case TIMEDIF:
						switch(column.getColumnDisplayFormat()) {
							case LONG:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
								break;
							case FULL:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
								break;
							case MEDIUM:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.HourMinuteTimeSpan, false);
								break;
							case SHORT:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.MinuteTimeSpan, false);
								break;
							default:
								adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
						}
						break;
					case BOOLEAN:
						adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.Bool, false);
						break;
					// TEXT is the only data type added with the last argument set to true.
					case TEXT:
						adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.None, true);
						break;
					case INT:
					case LONG:
						adapterColumnList.add(column.getColumnAsName(), FormatTypeEnum.None, false);
						break;
				}
			}

			if (_ColumnsHolder != null && _RowHolder != null ) {
				// Old captions are cleared first so that repeated loads do not stack header rows.
				_ColumnsHolder.removeAllViews();
				// The _id column is not displayed, so one is subtracted. A cursor with _id plus
				// three columns selects report_row_3, report_header_3 and three text views. Counts
				// outside 1 to 8 match no case, which leaves rowViewId at 0 and columnViews null.
				switch(data.getColumnCount() - 1) {
					case 1:
						rowViewId = R.layout.report_row_1; 
						columnViews = new int[] {R.id.report_text_1};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_1, _ColumnsHolder, true);
						break;
					case 2:
						rowViewId = R.layout.report_row_2; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_2, _ColumnsHolder, true);
						break;
					case 3:
						rowViewId = R.layout.report_row_3; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3}; 
						getActivity().getLayoutInflater().inflate(R.layout.report_header_3, _ColumnsHolder, true);
						break;
					case 4:
						rowViewId = R.layout.report_row_4; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3, R.id.report_text_4};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_4, _ColumnsHolder, true);
						break;
					case 5:
						rowViewId = R.layout.report_row_5; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3, R.id.report_text_4, R.id.report_text_5};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_5, _ColumnsHolder, true);
						break;
					case 6:
						rowViewId = R.layout.report_row_6; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3, R.id.report_text_4, R.id.report_text_5, R.id.report_text_6};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_6, _ColumnsHolder, true);
						break;
					case 7:
						rowViewId = R.layout.report_row_7; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3, R.id.report_text_4, R.id.report_text_5, R.id.report_text_6, R.id.report_text_7};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_7, _ColumnsHolder, true);
						break;
					case 8:
						rowViewId = R.layout.report_row_8; 
						columnViews = new int[] {R.id.report_text_1, R.id.report_text_2, R.id.report_text_3, R.id.report_text_4, R.id.report_text_5, R.id.report_text_6, R.id.report_text_7, R.id.report_text_8};
						getActivity().getLayoutInflater().inflate(R.layout.report_header_8, _ColumnsHolder, true);
						break;
				}
				// Caption views are looked up by name at run time. The counter advances only for
				// displayed columns, so the n-th non-id column fills report_header_n.
				int count = 1;
				for (ReportSelect column : report.getReportSelectColumns()) {
					if ("_id".equalsIgnoreCase(column.getColumnName())) continue; // remove id
					int id = getActivity().getResources().getIdentifier("report_header_" + String.valueOf(count), "id", getActivity().getPackageName());
					// getIdentifier returns 0 when no such id exists, so this check skips captions
					// that have no view.
					if (id > 1) {
						TextView col = (TextView)getView().findViewById(id);
						if (col != null) col.setText(column.getColumnAsName());
					}
					count++;
				}
			}
			
			// A new adapter is built on every load because the row layout and target view ids
			// depend on the report. It is created without a cursor, and the data is swapped in
			// afterwards.
			_ReportAdapter = new AdvancedCursorAdapter(getActivity(), rowViewId, null, adapterColumnList, columnViews, 0);
			setListAdapter(_ReportAdapter);

			_ReportAdapter.swapCursor(data);
		}
	}
}
