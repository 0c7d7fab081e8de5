/*
 * Shows the report list and opens TemplateReportWizardActivity for the chosen report, passing its
 * id.
 */
package de.briberix.android.worktime.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.fragment.ReportListFragment;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class ReportListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnReportSelected {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_list);
	}

	/**
	 * Only selections from ReportListFragment start the wizard; the id goes in the "id" extra, and
	 * CLEAR_TOP closes any activities above a wizard that is already running in the task.
	 */
	@Override
	public void onSelected(Fragment sender, long id, int position) {
		if (sender instanceof ReportListFragment) {
			Intent templateWizard = new Intent(this, TemplateReportWizardActivity.class);
			templateWizard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			templateWizard.putExtra("id", id);
			startActivity(templateWizard);
		}
	}

	/**
	 * Multi-selection is not supported and always throws.
	 */
	@Override
	public void onSelected(Fragment sender, long[] projectIds, int[] positions) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}
}
