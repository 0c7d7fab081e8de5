/*
 * Runs a two-page wizard that edits a report template definition. The first page takes the
 * template, name, comment and active flag, and the second takes the project and dynamic-value
 * limits. Saving on the second page writes the definition and closes the activity. _CurrentPage
 * drives runNext, runPrevious and setButtonState, while _ReportTemplate holds the values gathered
 * across pages. Child fragments report template, project or dynamic-value choices through
 * onSelected, which writes them straight into _ReportTemplate. onStart finds the buttons, so
 * setButtonState and both handlers depend on it having run.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.db.reporting.ReportTemplateDefinition;
import de.briberix.android.worktime.ui.fragment.ReportWizardProjectAndTimeFragment;
import de.briberix.android.worktime.ui.fragment.ReportWizardTemplateAndNameFragment;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

import org.acra.ACRA;

public class TemplateReportWizardActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnTemplateReportSelectSelected, SelectedInterfaces.OnDynamicValueSelectSelected, SelectedInterfaces.OnProjectSelected, OnInsitializationCompleted
{

	/**
	 * Wizard position. Only onStart tests for None, and it rebuilds the definition and rewires the
	 * buttons on that value.
	 */
	private enum TemplateReportWizardPage
	{
		None,
		ReportTypeAndName,
		ReportWhere,
		ReportPreview
	}

	/**
	 * None until the first onStart of this instance, so that first start initializes the wizard.
	 */
	private TemplateReportWizardPage _CurrentPage = TemplateReportWizardPage.None;

	/**
	 * Working definition shared by all pages. It is built in onStart, or lazily in runNext, and
	 * replaced outright when a template is picked in onSelected.
	 */
	private ReportTemplateDefinition _ReportTemplate;
	private ReportWizardTemplateAndNameFragment _ReportTemplateAndName;
	private ReportWizardProjectAndTimeFragment _ReportLimits;
	
	/**
	 * Value of the "id" extra, or -1 when the extra is absent; passed as the third argument to
	 * every ReportTemplateDefinition built here.
	 */
	private long _ID = -1;
	private TextView _IsUserDefined;
	private Button _Previous;
	private Button _Next;

	@Override
	public void init(Fragment sender)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Intent.getExtras returns a copy, so the flag must be put before the fragments copy the
		// extras below and in runNext.
		getIntent().putExtra("for_prefs", true);

		setContentView(R.layout.activity_report_wizard);

		if (getIntent().getExtras() != null)
		{
			Bundle extra = getIntent().getExtras();

			if (extra.containsKey("id"))
			{
				_ID = extra.getLong("id");
			}
		}

		_IsUserDefined = (TextView)findViewById(R.id.txt_info_is_user_definied);
		
		// Pages are hosted only when the layout has a container. A restored instance
		// (savedInstanceState not null) keeps the fragment the manager brings back, so no second
		// first page is added.
		if (findViewById(R.id.fragment_container) != null)
		{
			if (savedInstanceState == null)
			{
				_ReportTemplateAndName = new ReportWizardTemplateAndNameFragment();
				_ReportTemplateAndName.setArguments(getIntent().getExtras());

				getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, _ReportTemplateAndName).commit();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = false;

		// Back is always consumed here. It steps back one page, or cancels the wizard on the first
		// page through runPrevious.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			runPrevious(null);

			returnValue = true;
		}
		else
		{
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public void onInitializationCompleted(Fragment sender)
	{
	}

	@Override
	public void onSelected(Fragment sender, long id, int position)
	{
		// The sender's interface tells what was picked. A template pick replaces _ReportTemplate
		// with ReportTemplateDefinition.copy of the picked id and the current definition. Project
		// and dynamic-value picks are dropped while no definition exists.
		if (sender instanceof InitInterfaces.OnTemplateReportInit)
		{
			_ReportTemplate = ReportTemplateDefinition.copy(id, _ReportTemplate);
		}
		else if (sender instanceof InitInterfaces.OnProjectInit)
		{
			if (_ReportTemplate != null)
			{
				_ReportTemplate.setProjectId(id);
			}
		}
		else if (sender instanceof InitInterfaces.OnDynamicValueInit)
		{
			if (_ReportTemplate != null)
			{
				_ReportTemplate.setDynamicValueId(id);
			}
		}
	}

	@Override
	public void onSelected(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Back from the background the wizard keeps its page and what was entered.
		if (_CurrentPage != TemplateReportWizardPage.None)
		{
			return;
		}

		// A new definition is built on the first start of this instance, so a new or recreated
		// wizard opens on the first page.
		_ReportTemplate = new ReportTemplateDefinition(this, -1000, _ID);
		
		// The info text is shown only for a definition that is not user defined.
		_IsUserDefined.setVisibility(_ReportTemplate.getIsUserDefinied() ? View.GONE : View.VISIBLE);
		
		_CurrentPage = TemplateReportWizardPage.ReportTypeAndName;

		_Previous = (Button)findViewById(R.id.cmd_previous);
		_Previous.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runPrevious(v);
			}
		});
		_Next = (Button)findViewById(R.id.cmd_next);
		_Next.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				runNext(v);
			}
		});

		setButtonState();

		// _CurrentPage was just set, so only the first case runs. It fills the page only when the
		// fragment was created by this instance's onCreate and is attached; after a recreation
		// _ReportTemplateAndName is still null here.
		switch (_CurrentPage)
		{
			case ReportTypeAndName:
				if (_ReportTemplateAndName != null && _ReportTemplateAndName.isAdded())
				{
					_ReportTemplateAndName.setIsActive(_ReportTemplate.getIsActive());
					_ReportTemplateAndName.setName(_ReportTemplate.getReportName());
					_ReportTemplateAndName.setComment(_ReportTemplate.getReportComment());
					_ReportTemplateAndName.setIsUserDefinied(_ReportTemplate.getIsUserDefinied());
					
					Fragment template = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

					// The container's fragment, when it accepts template init, gets the
					// definition's template id with position -1.
					if (template instanceof InitInterfaces.OnTemplateReportInit)
					{
						((InitInterfaces.OnTemplateReportInit)template).onInit(_ReportTemplateAndName, _ReportTemplate.getTemplateId(), -1);
					}
				}

				break;
			default:
				break;
		}
	}

	private void runNext(View view)
	{
		// The current page is attached to crash reports while this step runs and removed at its
		// end.
		ACRA.getErrorReporter().putCustomData("CurrentPage", String.valueOf(_CurrentPage));
		
		switch (_CurrentPage)
		{
			case ReportTypeAndName:
				if (_ReportTemplate == null)
				{
					_ReportTemplate = new ReportTemplateDefinition(this, -1000, _ID);
				}

				// After a recreation the fragment manager restored the page, so it is looked up here.
				if (_ReportTemplateAndName == null)
				{
					_ReportTemplateAndName = (ReportWizardTemplateAndNameFragment)getSupportFragmentManager().findFragmentById(R.id.fragment_container);
				}

				// First-page entries are copied into the definition before that page is replaced
				// and its views go away.
				_ReportTemplate.setReportName(_ReportTemplateAndName.getName());
				_ReportTemplate.setReportComment(_ReportTemplateAndName.getComment());
				_ReportTemplate.setIsActive(_ReportTemplateAndName.isActive());

				_ReportLimits = new ReportWizardProjectAndTimeFragment();
				_ReportLimits.setArguments(getIntent().getExtras());

				// Spinner fragments left from an earlier visit of the second page are removed
				// before that page is shown again.
				if (getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner) != null)
				{
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner)).commit();
				}

				if (getSupportFragmentManager().findFragmentById(R.id.frag_dynamic_value_spinner) != null)
				{
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.frag_dynamic_value_spinner)).commit();
				}

				// Put on the back stack so runPrevious can return to the first page with
				// popBackStack.
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, _ReportLimits).addToBackStack(null).commit();

				// commit runs later, so these values reach the fragment object before its views
				// exist. The time limit is on only for a positive dynamic-value id; for example, 0
				// or -200 opens the page with it off.
				_ReportLimits.setProjectId(_ReportTemplate.getProjectId());
				_ReportLimits.setDynamicValueId(_ReportTemplate.getDynamicValueId());
				_ReportLimits.setWithTimeLimit(_ReportTemplate.getDynamicValueId() > 0);
				_ReportLimits.setIsUserDefinied(_ReportTemplate.getIsUserDefinied());

				_CurrentPage = TemplateReportWizardPage.ReportWhere;

				break;
			case ReportWhere:
				// -200 is not positive, so the test used when the second page opens reads it as no
				// time limit.
				if(!_ReportLimits.withTimeLimit())
				{
					_ReportTemplate.setDynamicValueId(-200);
				}
	
				// The activity finishes after saving, yet setButtonState and the crash-data
				// removal below still run.
				_ReportTemplate.save();
				
				finish();
				
				break;
			case ReportPreview:
				_CurrentPage = TemplateReportWizardPage.None;
				break;
			default:
				break;
		}

		setButtonState();
		
		ACRA.getErrorReporter().removeCustomData("CurrentPage");
	}

	private void runPrevious(View view)
	{
		// Reached from the Previous button and from the Back key.
		switch (_CurrentPage)
		{
			case ReportTypeAndName:
				_CurrentPage = TemplateReportWizardPage.None;

				finish();
				break;
			case ReportWhere:
				// The spinners of the second page go with it; left behind, a recreation could not
				// show them again on the next visit.
				if (getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner) != null)
				{
					getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner)).remove(getSupportFragmentManager().findFragmentById(R.id.frag_dynamic_value_spinner)).commit();
				}

				// _ReportTemplateAndName is set here, because runNext fills it before it shows the
				// second page.
				getSupportFragmentManager().popBackStack();

				_ReportTemplateAndName.setIsUserDefinied(_ReportTemplate.getIsUserDefinied());
				
				// Hands the template id back to the first page, as onStart does.
				if (_ReportTemplateAndName instanceof InitInterfaces.OnTemplateReportInit)
				{
					((InitInterfaces.OnTemplateReportInit)_ReportTemplateAndName).onInit(_ReportTemplateAndName, _ReportTemplate.getTemplateId(), -1);
				}

				_CurrentPage = TemplateReportWizardPage.ReportTypeAndName;
				break;
			case ReportPreview:
				_CurrentPage = TemplateReportWizardPage.ReportWhere;
				break;
			default:
				break;
		}

		setButtonState();
	}

	private void setButtonState()
	{
		// Labels: cancel and next on the first page, previous and save on the second, previous and
		// next on any other page.
		switch (_CurrentPage)
		{
			case ReportTypeAndName:
				_Previous.setText(R.string.cmd_cancel);
				_Next.setText(R.string.rpz_cmd_next);
				break;
			case ReportWhere:
				_Previous.setText(R.string.rpz_cmd_perv);
				_Next.setText(R.string.cmd_save);
				break;
			default:
				_Previous.setText(R.string.rpz_cmd_perv);
				_Next.setText(R.string.rpz_cmd_next);
				break;
		}
	}
}
