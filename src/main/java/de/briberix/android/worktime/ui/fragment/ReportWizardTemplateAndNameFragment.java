/*
 * Edits the active flag, name, comment and source template of a report, with the templates shown
 * in a spinner filled by a CursorLoader. Each onStart clears _IsInitialized, restarts the loader
 * and binds the views. onLoadFinished swaps in the cursor, sets _IsInitialized, replays any
 * selection stored by onInit and notifies an OnInsitializationCompleted activity. The spinner
 * listener forwards selections to the activity only once _IsInitialized is set. onInit may arrive
 * before the data; it stores its id and position so the selection can be applied after the load.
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
import android.widget.CheckBox;
import android.widget.EditText;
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

public class ReportWizardTemplateAndNameFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, InitInterfaces.OnTemplateReportInit
{
	private static final int _LM_TEMPLATE_REPORTS = 1;

	private Spinner _Template;
	private CheckBox _IsActive;
	private EditText _Name;
	private EditText _Comment;

	/**
	 * When false, the name, comment and template inputs are disabled; onStart applies the stored
	 * value to freshly bound views.
	 */
	private boolean _IsUserDefinied = true;

	/**
	 * False from onStart until the loader delivers or resets; while false, spinner selection
	 * events are not forwarded to the activity.
	 */
	private boolean _IsInitialized = false;
	/**
	 * Last id and position passed to onInit, kept so the selection can be reapplied after every
	 * load.
	 */
	private long _InitId = ISelected.NONE_SELECTED;
	private int _InitPosition = -1;

	private AdvancedCursorAdapter _TemplateAdapter = null;

	private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
	static {
		// The two columns fill line1 and line2 of the row layout in this order.
		_ColumnList.add("trp_name", FormatTypeEnum.None, true);
		_ColumnList.add("trp_comment", FormatTypeEnum.None, true);
	}

	private static final int[] _ColumnViews = new int[] { R.id.line1, R.id.line2 };

	private String[] _TEMPLATE_REPORT_PROJECTION = new String[] { "_id", "trp_name", "trp_comment" };

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Prepare adapter
		_TemplateAdapter = new AdvancedCursorAdapter(getActivity(), R.layout.spinner_2line_item_pref, null, _ColumnList, _ColumnViews, 0);
		_TemplateAdapter.setViewResource(R.layout.spinner_1line_item_pref);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_report_template_wizard_1, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Cleared before the spinner is rebound so that selection events fired while the old or
		// empty adapter is in place do not reach the activity.
		this._IsInitialized = false;

		// Restarting on each start means onLoadFinished, and with it the onInit replay and the
		// completion callback, runs after every start.
		getLoaderManager().restartLoader(_LM_TEMPLATE_REPORTS, null, this);

		this._IsActive = (CheckBox) getView().findViewById(R.id.report_active);
		this._Name = (EditText) getView().findViewById(R.id.report_name);
		this._Name.setEnabled(_IsUserDefinied);
		this._Comment = (EditText) getView().findViewById(R.id.report_comment);
		this._Comment.setEnabled(_IsUserDefinied);
		this._Template = (Spinner) getView().findViewById(R.id.template_selector);
		this._Template.setEnabled(_IsUserDefinied);
		this._Template.setOnItemSelectedListener(new OnTemplateSelectedListener());
		this._Template.setAdapter(_TemplateAdapter);
	}

	@Override
	public void onStop()
	{
		// Detaches the listener and adapter; onStart sets both again on the next start.
		this._Template.setOnItemSelectedListener(null);
		this._Template.setAdapter(null);

		super.onStop();
	}

	public boolean isActive()
	{
		// Before onStart binds the views, the getters return false or null and the setters do
		// nothing.
		return _IsActive != null ? _IsActive.isChecked() : false;
	}

	public String getName()
	{
		return _Name != null ? _Name.getText().toString() : null;
	}

	public String getComment()
	{
		return _Comment != null ? _Comment.getText().toString() : null;
	}

	public void setIsActive(boolean isActive)
	{
		if (_IsActive != null) {
			_IsActive.setChecked(isActive);
		}
	}

	public void setName(String name)
	{
		if (_Name != null) {
			_Name.setText(name);
		}
	}

	public void setComment(String comment)
	{
		if (_Comment != null) {
			_Comment.setText(comment);
		}
	}

	/**
	 * The flag is also stored so the next onStart applies it; here the spinner is toggled only if
	 * it implements IDeactivatable, whereas onStart calls setEnabled on it directly.
	 */
	public void setIsUserDefinied(boolean isUserDefinied)
	{
		this._IsUserDefinied = isUserDefinied;

		if (_Comment != null) {
			_Comment.setEnabled(isUserDefinied);
		}
		if (_Name != null) {
			_Name.setEnabled(isUserDefinied);
		}
		if (_Template instanceof IDeactivatable) {
			((IDeactivatable) _Template).setEnabled(ReportWizardTemplateAndNameFragment.this, _IsUserDefinied);
		}
	}

	/**
	 * Select the template by position or id
	 */
	public void onInit(Fragment sender, long id, int position)
	{
		this._InitId = id;
		this._InitPosition = position;

		// The position is used only when it is >= 0 and the id is <= 0; otherwise the rows are
		// searched for the id. E.g. (0, 2) selects index 2, while (15, 2) selects the row with id
		// 15, and if no row matches, the selection is left unchanged. Before the data arrives,
		// getCount is 0 and nothing changes.
		if (_Template != null && _TemplateAdapter != null && position >= 0 && id <= 0) {
			_Template.setSelection(position);
		} else if (_Template != null && _TemplateAdapter != null) {
			for (int i = 0; i < _Template.getCount(); i++) {
				if (_TemplateAdapter.getItemId(i) == id) {
					_Template.setSelection(i);
					break;
				}
			}
		}
	}

	public void onInit(Fragment sender, long[] ids, int[] positions)
	{
		// Only single-template selection is supported; the array form always throws.
		throw new UnsupportedOperationException(this.getActivity().getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Create a new Loader
	 */
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extras)
	{
		CursorLoader curLoader = null;
		switch (loaderId) {
		case _LM_TEMPLATE_REPORTS:
			// No selection or sort order: every template report is loaded, in the provider's
			// order.
			curLoader = new CursorLoader(getActivity(), ReportContentProvider.CONTENT_URI_TEMPLATE_REPORT, _TEMPLATE_REPORT_PROJECTION, null, null, null);
			break;
		default:
			break;
		}
		return curLoader;
	}

	/**
	 * Request is finished
	 */
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch (loader.getId()) {
		case _LM_TEMPLATE_REPORTS:
			// Set the data
			_TemplateAdapter.swapCursor(data);
			break;

		default:
			break;
		}

		// Set before the stored selection is replayed, so the listener may forward that selection
		// to the activity.
		this._IsInitialized = true;

		// Select the Item
		if (_InitId > 0 || _InitPosition >= 0) {
			// Replays only if onInit supplied an id > 0 or a position >= 0.
			onInit(this, _InitId, _InitPosition);
		}

		// Report the initialization is completed
		if (getActivity() instanceof OnInsitializationCompleted) {
			((OnInsitializationCompleted) getActivity()).onInitializationCompleted(this);
		}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch (loader.getId()) {
		case _LM_TEMPLATE_REPORTS:
			_TemplateAdapter.swapCursor(null);
			break;

		default:
			break;
		}

		// A reset also ends the initializing phase, so later spinner events are forwarded.
		this._IsInitialized = true;
	}

	private class OnTemplateSelectedListener implements AdapterView.OnItemSelectedListener
	{
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// The spinner passes the adapter's row id, which is the template's _id.
			if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnTemplateReportSelectSelected) {
				((SelectedInterfaces.OnTemplateReportSelectSelected) getActivity()).onSelected(ReportWizardTemplateAndNameFragment.this, id, position);
			}
		}

		public void onNothingSelected(AdapterView<?> parent)
		{
			// An empty selection is reported as NONE_SELECTED with position -1.
			if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnTemplateReportSelectSelected) {
				((SelectedInterfaces.OnTemplateReportSelectSelected) getActivity()).onSelected(ReportWizardTemplateAndNameFragment.this, ISelected.NONE_SELECTED, -1);
			}
		}
	}
}
