/*
 * Holds the active flag, name and comment of the report wizard's first page. The views are looked
 * up in onStart, so until then the getters return false or null and the setters do nothing.
 */
package de.briberix.android.worktime.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;

public class ReportWizardTypeAndNameFragment extends SherlockFragment
{
	private CheckBox _IsActive;
	private EditText _Name;
	private EditText _Comment;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (this.getActivity().getIntent().getExtras() != null) {
			this.getActivity().getIntent().getExtras().containsKey("id");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_report_wizard_1, container, false);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The views are looked up again on every start, so the fields always point at the current
		// view hierarchy.
		this._IsActive = (CheckBox) getView().findViewById(R.id.report_type_active);
		this._Name = (EditText) getView().findViewById(R.id.report_name);
		this._Comment = (EditText) getView().findViewById(R.id.report_comment);
	}

	public boolean isActive()
	{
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

	/**
	 * Before onStart, or if the lookup found no view, the set calls are ignored rather than stored
	 * for later.
	 */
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
}
