package de.briberix.android.worktime.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;

/**
 * Schritt des ReportsTemplateWizards: Projekt und
 * Zeitspannenfilterung Ja / Nein
 * 
 */
public class ReportWizardProjectAndTimeFragment extends SherlockFragment {

	/**
	 * Null until the first onStart; setters check for null and leave the value in the fields,
	 * which onStart applies.
	 */
	private CheckBox _WithTimeLimit;
	private Fragment _Limit;
	private Fragment _Project;
	private boolean _IsTimeLimit = false;
	private boolean _IsUserDefined = true;
	/**
	 * -1000 marks "not set" and is passed unchanged to the sub-fragments' onInit.
	 */
	private long _ProjectId = ISelected.NOT_DEFINIED;
	private long _DynamicValueId = ISelected.NOT_DEFINIED;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// wo beheimatet?
		if (getActivity().getIntent().getExtras() != null) {
			Bundle extra = getActivity().getIntent().getExtras();
			// die ID wird derzeit nicht ausgewertet
			extra.containsKey("id");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockFragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_report_template_wizard_2, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Checkboxen ...
		_WithTimeLimit = (CheckBox) getView().findViewById(R.id.chk_time_where);

		// Sub-Fragments
		_Limit = getFragmentManager().findFragmentById(R.id.frag_dynamic_value_spinner);
		_Project = getFragmentManager().findFragmentById(R.id.frag_project_spinner);

		// Applies an _IsUserDefined that was set before the view existed.
		_WithTimeLimit.setEnabled(this._IsUserDefined);

		// Setze die anderen nun enable/disable.
		if (_Limit instanceof IDeactivatable)
			((IDeactivatable) _Limit).setEnabled(this, _IsUserDefined);
		if (_Project instanceof IDeactivatable)
			((IDeactivatable) _Project).setEnabled(this, _IsUserDefined);
		// The limit is enabled only for a user-defined template with the time limit on, as the
		// checkbox below will show it; setChecked with an unchanged value calls no listener.
		if (_Limit instanceof IDeactivatable)
			((IDeactivatable) _Limit).setEnabled(this, _IsUserDefined && _IsTimeLimit);
		// Limit folgt dem Zustand der Checkbox
		_WithTimeLimit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Kept, so that a restart shows the box as the user left it.
				_IsTimeLimit = isChecked;
				// Limit
				if (_Limit instanceof IDeactivatable)
					((IDeactivatable) _Limit).setEnabled(ReportWizardProjectAndTimeFragment.this,
							isChecked && _IsUserDefined);
			}
		});

		// Keine "Alle" Selektion
		if (this._Limit instanceof IWithAll)
			((IWithAll) this._Limit).setWithAll(false);

		// Init
		this._WithTimeLimit.setChecked(_IsTimeLimit);

		// zentrales Init
		if (_Limit instanceof InitInterfaces.OnDynamicValueInit)
			((InitInterfaces.OnDynamicValueInit) _Limit).onInit(this, this._DynamicValueId, -1);
		// Position -1 makes the sub-fragments select by id rather than by position.
		if (_Project instanceof InitInterfaces.OnProjectInit)
			((InitInterfaces.OnProjectInit) _Project).onInit(this, this._ProjectId, -1);
	}

	/**
	 * Setze DynamicValueId
	 * 
	 * @param dynValueId
	 */
	public void setDynamicValueId(long dynValueId) {
		// Before onStart _Limit is null; the stored id is applied there.
		_DynamicValueId = dynValueId;
		if (_Limit instanceof InitInterfaces.OnDynamicValueInit)
			((InitInterfaces.OnDynamicValueInit) _Limit).onInit(this, this._DynamicValueId, -1);
	}

	/**
	 * Setze ProjektId
	 * 
	 * @param projectId
	 */
	public void setProjectId(long projectId) {
		_ProjectId = projectId;
		if (_Project instanceof InitInterfaces.OnProjectInit)
			((InitInterfaces.OnProjectInit) _Project).onInit(this, this._ProjectId, -1);
	}

	/**
	 * setzt die Zeitspannenbegrenzung
	 * 
	 * @param withTimeLimit
	 */
	public void setWithTimeLimit(boolean withTimeLimit) {
		_IsTimeLimit = withTimeLimit;
		// The field is kept so onStart can restore the state once the checkbox exists.
		if (_WithTimeLimit != null)
			this._WithTimeLimit.setChecked(withTimeLimit);
	}

	/**
	 * gibt <b>true</b> zurueck, wenn eine Zeitspanne gefiltert wird.
	 * 
	 * @return Zustand der Checkbox, <b>false</b> wenn noch nicht vorhanden
	 */
	public boolean withTimeLimit() {
		// Returns the checkbox, not _IsTimeLimit; before onStart this is false even after
		// setWithTimeLimit(true).
		return _WithTimeLimit != null ? this._WithTimeLimit.isChecked() : false;

	}

	/**
	 * Bei fertigen Templates (false) werden die Eingaben deaktiviert
	 * 
	 * @param isUserDefinied
	 */
	public void setIsUserDefinied(boolean isUserDefinied) {
		// The same enabling as onStart, for changes after the view exists.
		_IsUserDefined = isUserDefinied;
		// Checkboxen enablen

		if (_WithTimeLimit != null)
			_WithTimeLimit.setEnabled(_IsUserDefined);

		// Setze die anderen auch.
		if (_Limit instanceof IDeactivatable)
			((IDeactivatable) _Limit).setEnabled(this, _IsUserDefined);
		if (_Project instanceof IDeactivatable)
			((IDeactivatable) _Project).setEnabled(this, _IsUserDefined);

	}
}
