/*
 * Shows the project list and opens ProjectEditActivity for the project the user picks.
 */
package de.briberix.android.worktime.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.fragment.ProjectListFragment;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class ProjectListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnProjectSelected {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_list);		
	}

	/**
	 * Only selections from ProjectListFragment open the editor; the project id goes in the "id"
	 * extra, and CLEAR_TOP closes any activities above an editor that is already running.
	 */
	@Override
	public void onSelected(Fragment sender, long id, int position) {
		if(sender instanceof ProjectListFragment){
			Intent projEditIntent = new Intent(this, ProjectEditActivity.class);
			projEditIntent.putExtra("id", id);
			projEditIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(projEditIntent);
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
