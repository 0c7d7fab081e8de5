/*
 * Shows the pause graduation list and opens PauseDefinitionEditActivity for the chosen entry,
 * passing its id.
 */
package de.briberix.android.worktime.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.fragment.PauseGraduationListFragment;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class PauseGraduationListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnPauseDefinitionSelected {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pause_grad_list);
	}

	/**
	 * Only selections made in the list fragment open the editor; the row id goes in the "id"
	 * extra, and CLEAR_TOP closes any activities above an editor that is already running in the
	 * task.
	 */
	@Override
	public void onSelected(Fragment sender, long id, int position) {
		if (sender instanceof PauseGraduationListFragment) {
			Intent pauseDefEditIntent = new Intent(this, PauseDefinitionEditActivity.class);
			pauseDefEditIntent.putExtra("id", id);
			pauseDefEditIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(pauseDefEditIntent);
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
