/*
 * Shows the active reports in a spinner, loading them through a CursorLoader from the report
 * content provider and binding each report's name and comment to the item layout. onStart clears
 * the initialized flag, attaches the selection listener and restarts the loader. onLoadFinished
 * swaps in the cursor, sets the flag, replays any selection stored by onInit and then notifies the
 * activity that initialization is complete. The listener forwards selections to the activity only
 * while that flag is set. setWithAll changes the query filter and reloads, and onStop detaches the
 * listener.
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
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * Ein Fragment zur Auswahl von Reports
 * 
 */
public class ReportSelectorSpinnerFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, InitInterfaces.OnReportInit, IWithAll {
	// /////////////////////////////////////////////////////////////////////
	// Statics
	// gemeinsame statische Elemente

	// Loadermanager ID - Spinner
	private final static int _LM_REPORTS = 1;

	/**
	 * Columns and views pair up by index: rp_name goes to line1 and rp_comment to line2.
	 */
	private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
	private static final int[] _ColumnViews;

	static {
		_ColumnList.add("rp_name", FormatTypeEnum.None, true);
		_ColumnList.add("rp_comment", FormatTypeEnum.None, true);
		_ColumnViews = new int[] { R.id.line1, R.id.line2 };
	}

	// Spinner und Adapter
	private Spinner _ReportSpinner = null;
	private AdvancedCursorAdapter _ReportAdapter = null;
	/**
	 * _id is queried so that the rows carry the ids that the listener passes on and that onInit
	 * compares against.
	 */
	private String[] _REPORT_PROJECTION = new String[] {
			"_id",
			"rp_name",
			"rp_comment" };
	/**
	 * Stays false from onStart until the loader delivers or resets, so spinner selections made
	 * during loading are not forwarded to the activity.
	 */
	private boolean _IsInitialized = false;
	/**
	 * Stored by onInit and replayed in onLoadFinished only when the id is greater than 0 or the
	 * position is at least 0.
	 */
	private long _InitId = ISelected.NONE_SELECTED;
	private int _InitPosition = -1;
	/**
	 * When false, onCreateLoader excludes reports with rt_id 3 from the query.
	 */
	private boolean _WithAll = false;

	// ///////////////////////////////////////////////////////////////////////
	// Fragement Methoden
	// ///////////////////////////////////////////
	// Lebenszyklus

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Spinner holen
		_ReportSpinner = (Spinner) getView().findViewById(R.id.sel_items);

		// Spinner- / Listenadapter definieren
		_ReportAdapter = new AdvancedCursorAdapter(getActivity(), R.layout.spinner_2line_item, null,
				_ColumnList, _ColumnViews, 0);
		_ReportAdapter.setViewResource(R.layout.spinner_1line_item);

		// setze den Adaper an den Spinner
		if (_ReportSpinner != null)
			_ReportSpinner.setAdapter(_ReportAdapter);
	}

	/* (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle) */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_selector_spinner, container, false);
	}

	@Override
	public void onStart() {
		// Cleared on every start because the loader restarted below runs the query again, and the
		// listener must stay silent until the new cursor is in place.
		_IsInitialized = false;
		// SelectedReport
		if (_ReportSpinner != null) {
			_ReportSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportSelected) {
						((SelectedInterfaces.OnReportSelected) getActivity()).onSelected(
								ReportSelectorSpinnerFragment.this, id, position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportSelected) {
						((SelectedInterfaces.OnReportSelected) getActivity()).onSelected(
								ReportSelectorSpinnerFragment.this, ISelected.NONE_SELECTED, -1);
					}
				}
			});
		}
		// restartLoader runs the query again on each start, so onLoadFinished is reached again and
		// sets the flag and replays the stored init.
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
		super.onStart();
	}

	@Override
	public void onStop() {
		if (_ReportSpinner != null) {
			// With the listener detached, selection changes while the fragment is stopped call
			// nothing on the activity.
			_ReportSpinner.setOnItemSelectedListener(null);
		}
		super.onStop();
	}

	// ///////////////////////////////////////////
	// implementierung des Loadermanager

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras) {
		CursorLoader curLoader = null;

		// ohne "Alle" wird der Report-Typ 3 ausgeblendet
		String withAll = _WithAll ? "" : " AND rt_id <>3";

		switch (loaderId) {
		case _LM_REPORTS:
			// The selection string is built from the _WithAll flag. With it false the string is
			// "rp_is_active =1 AND rt_id <>3"; with it true it is just "rp_is_active =1".
			curLoader = new CursorLoader(getActivity(),
					ReportContentProvider.CONTENT_URI_REPORT, _REPORT_PROJECTION,
					"rp_is_active =1" + withAll, null,	null);
			break;
		default:
			break;
		}
		// An unknown loader id returns null.
		return curLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
		case _LM_REPORTS:
			if (_ReportAdapter != null)
				_ReportAdapter.swapCursor(data);
			break;
		default:
			break;
		}
		// The flag is set before the stored init is replayed, so the selection that the replay
		// makes is forwarded to the activity.
		_IsInitialized = true;
		if (_InitId > 0 || _InitPosition >= 0)
			onInit(this, _InitId, _InitPosition);

		// Alles initialisiert
		if (getActivity() instanceof OnInsitializationCompleted) {
			((OnInsitializationCompleted) getActivity()).onInitializationCompleted(this);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case _LM_REPORTS:
			// Cursor freigeben
			if (_ReportAdapter != null)
				_ReportAdapter.swapCursor(null);
			break;
		default:
			break;
		}
		// A reset also leaves the flag true, so later selections on the emptied spinner are still
		// forwarded.
		_IsInitialized = true;
	}

	/**
	 * Stores the request, then selects by position when position is at least 0 and id is at most
	 * 0. Otherwise it scans every row for a matching item id. For example, (0, 2) selects the
	 * third row, and (7, -1) selects the row whose id is 7. If the spinner has no rows yet,
	 * nothing matches, and onLoadFinished repeats the call once data arrives.
	 */
	@Override
	public void onInit(Fragment sender, long id, int position) {
		// zwischenspeichern fuer onLoadFinished
		_InitId = id;
		_InitPosition = position;
		// wenn der Spinner schon gefuellt -> INIT
		if (_ReportSpinner != null && _ReportAdapter != null && position >= 0 && id <= 0) {
			_ReportSpinner.setSelection(position);
		} else if (_ReportSpinner != null && _ReportAdapter != null) {
			// Eintrag ueber die ID suchen
			for (int i = 0; i < _ReportSpinner.getCount(); i++) {
				if (_ReportAdapter.getItemId(i) == id) {
					_ReportSpinner.setSelection(i);
					break;
				}
			}
		}
	}

	@Override
	public void onInit(Fragment sender, long[] idArray, int[] positionArray) {
		// The array form always throws, with a message taken from the activity's resources.
		throw new UnsupportedOperationException(getActivity().getString(
				R.string.ex_unsupported_operation));

	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * de.briberix.android.worktime.ui.interfaces.IWithAll#setWithAll(boolean) */
	@Override
	public void setWithAll(boolean withAll) {
		_WithAll  = withAll;
		// onCreateLoader reads _WithAll, so restarting the loader rebuilds the query with the new
		// filter and refills the spinner.
		getLoaderManager().restartLoader(_LM_REPORTS, null, this);
	}

}
