/*
 * A step-by-step wizard that creates or edits a report definition, one page at a time in a shared
 * fragment container. onCreate reads an optional "id" extra and, on first creation only, puts the
 * type-and-name fragment into the container. The first onStart builds _Report from that id, wires
 * the previous and next buttons and fills the fragment from the report. runNext and runPrevious
 * move _CurrentPage along the page enum, and only the step between the first two pages swaps
 * fragments. Fragment callbacks write the chosen report type into _Report and send its stored type
 * back to the type spinner once that spinner is ready.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.reporting.ReportDefinition;
import de.briberix.android.worktime.ui.fragment.ReportWizardSelectFragment;
import de.briberix.android.worktime.ui.fragment.ReportWizardTypeAndNameFragment;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class FullReportWizardActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnReportTypeSelected, OnInsitializationCompleted {

	/**
	 * Pages in the order runNext walks them; None stands for a wizard that has not started yet or
	 * has gone past the preview.
	 */
	private enum ReportWizardPage {

		None,

		ReportTypeAndName,

		ReportSelect,

		ReportWhere,

		ReportGroup,

		ReportSort,

		ReportPreview;
	}

	private Fragment _ReportTypeSpinner;
	private ReportWizardTypeAndNameFragment _ReportTypeAndName;
	private ReportWizardSelectFragment _ReportSelect;
	private ReportDefinition _Report;
	/**
	 * Stays None until the first onStart, which uses that value to decide whether to build _Report
	 * and wire the buttons.
	 */
	private ReportWizardPage _CurrentPage = ReportWizardPage.None;

	private Button _Next;
	private Button _Previous;

	/**
	 * Keeps -1 when the intent has no "id" extra, and is passed as is to the ReportDefinition
	 * constructor.
	 */
	private long _ID = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the extras are handed on, so every fragment created from
		// getIntent().getExtras() also gets the "for_prefs" flag.
		getIntent().putExtra("for_prefs", true);
		setContentView(R.layout.activity_report_wizard);

		if (getIntent().getExtras() != null) {
			Bundle extra = getIntent().getExtras();
			if (extra.containsKey("id"))
				_ID = extra.getLong("id");
		}

		if (findViewById(R.id.fragment_container) != null) {
			// The fragment is added only when there is no saved state; after a recreation
			// _ReportTypeAndName stays null and runNext looks up the restored fragment instead.
			if (savedInstanceState == null) {
				_ReportTypeAndName = new ReportWizardTypeAndNameFragment();
				_ReportTypeAndName.setArguments(getIntent().getExtras());
				getSupportFragmentManager().beginTransaction()
						.add(R.id.fragment_container, _ReportTypeAndName).commit();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Back from the background the wizard keeps its page and what was entered.
		if (_CurrentPage != ReportWizardPage.None)
			return;

		// Built from _ID on the first start, so a new or recreated wizard opens on the
		// type-and-name page.
		_Report = new ReportDefinition(this, _ID);
		_CurrentPage = ReportWizardPage.ReportTypeAndName;

		_Previous = (Button) findViewById(R.id.cmd_previous);
		_Previous.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runPrevious(v);
			}
		});

		_Next = (Button) findViewById(R.id.cmd_next);
		_Next.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				runNext(v);
			}
		});

		setButtonState();

		// _CurrentPage was just set to ReportTypeAndName, so at this point only the first case can
		// run.
		switch (_CurrentPage) {
		case ReportTypeAndName:
			// The fragment is filled only when it is attached; after a recreation the field is
			// null, so this step is skipped.
			if (_ReportTypeAndName != null && _ReportTypeAndName.isAdded()) {
				_ReportTypeAndName.setIsActive(_Report.getIsActive());
				_ReportTypeAndName.setName(_Report.getReportName());
				_ReportTypeAndName.setComment(_Report.getReportComment());
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Sets the button labels for the current page: cancel and next on the first page, back and
	 * save on the preview, back and next on all pages in between.
	 */
	private void setButtonState() {
		switch (_CurrentPage) {
		case ReportTypeAndName:
			_Previous.setText(R.string.cmd_cancel);
			_Next.setText(R.string.rpz_cmd_next);
			break;
		case ReportPreview:
			_Previous.setText(R.string.rpz_cmd_perv);
			_Next.setText(R.string.cmd_save);
			break;
		default:
			_Previous.setText(R.string.rpz_cmd_perv);
			_Next.setText(R.string.rpz_cmd_next);
			break;
		}
	}

	/**
	 * Only the step from ReportTypeAndName copies the name and comment into _Report and swaps
	 * fragments; the later steps only move the page value, and ReportPreview goes back to None.
	 */
	private void runNext(View sender) {
		switch (_CurrentPage) {
		case None:
			break;
		case ReportTypeAndName:
			// After a recreation the fragment manager restored the page, so it is looked up here.
			if (_ReportTypeAndName == null)
				_ReportTypeAndName = (ReportWizardTypeAndNameFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
			_Report.setReportName(_ReportTypeAndName.getName());
			_Report.setReportComment(_ReportTypeAndName.getComment());

			_ReportSelect = new ReportWizardSelectFragment();
			_ReportSelect.setArguments(getIntent().getExtras());
			// The back stack entry lets runPrevious pop back to the type-and-name fragment.
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.fragment_container, _ReportSelect).addToBackStack(null).commit();

			_CurrentPage = ReportWizardPage.ReportSelect;
			break;
		case ReportSelect:
			_CurrentPage = ReportWizardPage.ReportWhere;
			break;
		case ReportWhere:
			_CurrentPage = ReportWizardPage.ReportGroup;
			break;
		case ReportGroup:
			_CurrentPage = ReportWizardPage.ReportSort;
			break;
		case ReportSort:
			_CurrentPage = ReportWizardPage.ReportPreview;
			break;
		case ReportPreview:
			_CurrentPage = ReportWizardPage.None;
			break;
		}

		setButtonState();
	}

	/**
	 * On the first page this cancels and closes the activity; from ReportSelect it removes the
	 * type spinner fragment if it exists and pops the back stack, and every later page only moves
	 * one page back.
	 */
	private void runPrevious(View sender) {
		switch (_CurrentPage) {
		case ReportTypeAndName:
			_CurrentPage = ReportWizardPage.None;
			finish();
			break;
		case ReportSelect:
			if (getSupportFragmentManager().findFragmentById(R.id.frag_report_type_spinner) != null) {
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentById(R.id.frag_report_type_spinner))
						.commit();
			}
			getSupportFragmentManager().popBackStack();
			_CurrentPage = ReportWizardPage.ReportTypeAndName;
			break;
		case ReportWhere:
			_CurrentPage = ReportWizardPage.ReportSelect;
			break;
		case ReportGroup:
			_CurrentPage = ReportWizardPage.ReportWhere;
			break;
		case ReportSort:
			_CurrentPage = ReportWizardPage.ReportGroup;
			break;
		case ReportPreview:
			_CurrentPage = ReportWizardPage.ReportSort;
			break;
		default:
			break;
		}

		setButtonState();
	}

	/**
	 * The type id is stored only after onStart has created _Report; a selection that comes earlier
	 * is dropped.
	 */
	@Override
	public void onSelected(Fragment sender, long id, int position) {
		if (_Report != null)
			_Report.setReportType(id);
	}

	/**
	 * Only single selections are supported; the multi-selection callback always throws.
	 */
	@Override
	public void onSelected(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	/**
	 * When the type spinner is attached, is an OnReportTypeInit and the report already has a type,
	 * the spinner is given that type's id with position -1.
	 */
	@Override
	public void onInitializationCompleted(Fragment sender) {
		_ReportTypeSpinner = getSupportFragmentManager().findFragmentById(
				R.id.frag_report_type_spinner);
		if (_ReportTypeSpinner != null && _ReportTypeSpinner.isAdded() && _Report.getReportType() != null
				&& _ReportTypeSpinner instanceof InitInterfaces.OnReportTypeInit)
			((InitInterfaces.OnReportTypeInit) _ReportTypeSpinner).onInit(sender,
					_Report.getReportType().getId(), -1);
	}

	@Override
	public void init(Fragment sender) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}
}
