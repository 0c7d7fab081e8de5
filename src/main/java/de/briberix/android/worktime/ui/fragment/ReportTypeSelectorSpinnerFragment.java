/*
 * Shows every report type in a spinner, using an unfiltered CursorLoader query against the report
 * content provider. It follows the same init and selection scheme as the report selector: onStart
 * resets the initialized flag and restarts the loader, onLoadFinished sets the flag, replays any
 * stored onInit request and notifies the activity, and the listener forwards selections only while
 * the flag is set. The item layouts switch to preference variants when the hosting activity's
 * intent carries FOR_PREFERENCES as true. setEnabled lets other fragments turn the spinner on or
 * off.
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
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * Ein Fragment zur Auswahl von ReportTypen
 * 
 */
public class ReportTypeSelectorSpinnerFragment extends SherlockFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, IDeactivatable, InitInterfaces.OnReportTypeInit {
	// /////////////////////////////////////////////////////////////////////
	// Statics

	// Bundle fuer preferences
	public static final String FOR_PREFERENCES = "for_prefs";
	// Loadermanager ID - Spinner
	private static final int _LM_REPORT_TYPE = 1;
	/**
	 * _id supplies the item ids that the listener passes on and that onInit matches against.
	 */
	private static final String[] _REPORT_TYPE_PROJECTION = new String[] {
			"_id", "rt_name",
			"rt_comment" };
	// Adapter
	private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
	private static final int[] _ColumnViews;

	static {
		_ColumnList.add("rt_name", FormatTypeEnum.None, true);
		_ColumnList.add("rt_comment", FormatTypeEnum.None, true);
		_ColumnViews = new int[] { R.id.line1, R.id.line2 };
	}

	// Spinner und Adapter
	private Spinner _ReportTypeSpinner = null;
	private AdvancedCursorAdapter _ReportTypeAdapter = null;
	/**
	 * Read once in onActivityCreated, before the adapter is created, because it decides which
	 * layouts the adapter uses.
	 */
	private boolean _InPrefs = false;
	private boolean _IsInitialized = false;
	private long _InitId = ISelected.NONE_SELECTED;
	private int _InitPosition = -1;

	// ///////////////////////////////////////////////////////////////////////
	// Fragement Methoden
	// ///////////////////////////////////////////
	// Lebenszyklus
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// wo beheimatet?
		if (getActivity().getIntent().getExtras() != null) {
			Bundle extra = getActivity().getIntent().getExtras();
			// Without this key the flag keeps its default of false and the normal layouts are
			// used.
			if (extra.containsKey(FOR_PREFERENCES))
				this._InPrefs = extra.getBoolean(FOR_PREFERENCES);
		}
		// Spinner holen
		_ReportTypeSpinner = (Spinner) getView().findViewById(R.id.sel_items);

		// Spinner- / Listenadapter definieren
		_ReportTypeAdapter = new AdvancedCursorAdapter(getActivity(),
				_InPrefs ? R.layout.spinner_2line_item_pref : R.layout.spinner_2line_item, null,
				_ColumnList, _ColumnViews, 0);
		// The one-line layout follows the same preference switch as the two-line layout passed to
		// the constructor.
		_ReportTypeAdapter.setViewResource(_InPrefs ? R.layout.spinner_1line_item_pref
				: R.layout.spinner_1line_item);

		// setze den Adaper an den Spinner
		if (_ReportTypeSpinner != null)
			_ReportTypeSpinner.setAdapter(_ReportTypeAdapter);
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle) */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_selector_spinner, container, false);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onStart()
	 */
	@Override
	public void onStart() {
		// Cleared on every start so that selections made while the restarted query is running are
		// not forwarded to the activity.
		_IsInitialized = false;
		// SelectedReportType
		if (_ReportTypeSpinner != null) {
			_ReportTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportTypeSelected) {
						((SelectedInterfaces.OnReportTypeSelected) getActivity()).onSelected(
								ReportTypeSelectorSpinnerFragment.this, id, position);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnReportTypeSelected) {
						((SelectedInterfaces.OnReportTypeSelected) getActivity()).onSelected(
								ReportTypeSelectorSpinnerFragment.this, ISelected.NONE_SELECTED, -1);
					}
				}
			});
		}
		// restartLoader runs the query again on each start, so onLoadFinished is reached again and
		// restores the flag and the stored selection.
		getLoaderManager().restartLoader(_LM_REPORT_TYPE, null, this);
		super.onStart();
	}

	/* (non-Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockFragment#onStop()
	 */
	@Override
	public void onStop() {
		if (_ReportTypeSpinner != null) {
			// Detaching the listener stops selection callbacks from reaching the activity while
			// the fragment is stopped.
			_ReportTypeSpinner.setOnItemSelectedListener(null);
		}
		super.onStop();
	}

	// ///////////////////////////////////////////
	// implementierung des Loadermanager

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras) {
		CursorLoader curLoader = null;

		switch (loaderId) {

		case _LM_REPORT_TYPE:
			// The selection is null, so every report type row is returned, whatever its state.
			curLoader = new CursorLoader(getActivity(),
					ReportContentProvider.CONTENT_URI_REPORT_TYPE, _REPORT_TYPE_PROJECTION, null,
					null, null);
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

		case _LM_REPORT_TYPE:
			if (_ReportTypeAdapter != null)
				_ReportTypeAdapter.swapCursor(data);
			break;
		default:
			break;
		}

		// The flag is set before replaying the init, so the selection the replay makes reaches the
		// activity through the listener.
		_IsInitialized = true;

		// A request is replayed only when the id is greater than 0 or the position is at least 0.
		// The initial NONE_SELECTED with -1 is replayed only if NONE_SELECTED is positive.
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

		case _LM_REPORT_TYPE:
			// Cursor freigeben
			if (_ReportTypeAdapter != null)
				_ReportTypeAdapter.swapCursor(null);
			break;
		default:
			break;
		}
		// A reset also marks the fragment initialized, so later selections are still forwarded.
		_IsInitialized = true;
	}

	/**
	 * The sender is ignored. Before onActivityCreated the spinner field is null, so a call made
	 * then has no effect and is not remembered.
	 */
	@Override
	public void setEnabled(Fragment sender, boolean isEnabled) {
		// enablen
		if (_ReportTypeSpinner != null)
			_ReportTypeSpinner.setEnabled(isEnabled);
	}

	/**
	 * Stores the request for onLoadFinished, then applies it. With position at least 0 and id at
	 * most 0 it selects by position. Otherwise it scans every row for a matching item id. For
	 * example, (0, 1) selects the second row, and (4, -1) selects the row whose id is 4. An id
	 * that is not found leaves the selection unchanged.
	 */
	@Override
	/* Initialisiert */
	public void onInit(Fragment sender, long id, int position) {
		// zwischenspeichern fuer onLoadFinished
		_InitId = id;
		_InitPosition = position;

		// wenn der Spinner schon gefuellt -> INIT
		if (_ReportTypeSpinner != null && _ReportTypeAdapter != null && position >= 0 && id <= 0) {
			_ReportTypeSpinner.setSelection(position);
		} else if (_ReportTypeSpinner != null && _ReportTypeAdapter != null) {
			// Eintrag ueber die ID suchen
			for (int i = 0; i < _ReportTypeSpinner.getCount(); i++) {
				if (_ReportTypeAdapter.getItemId(i) == id) {
					_ReportTypeSpinner.setSelection(i);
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

}
