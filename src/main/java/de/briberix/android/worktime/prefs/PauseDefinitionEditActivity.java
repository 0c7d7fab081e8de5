/*
 * Hosts a pause definition editor fragment and a project selector fragment, and passes events
 * between them. Key presses go to the editor first. Project init calls go to the selector, and
 * project selections reach the editor as a change. When the project selector says it is ready, the
 * editor's init is called. The array-based callbacks always throw.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.fragment.ProjectSelectorSpinnerFragment;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class PauseDefinitionEditActivity extends SherlockFragmentActivity implements
		SelectedInterfaces.OnProjectSelected, InitInterfaces.OnProjectInit, OnInsitializationCompleted {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().putExtra("for_prefs", true);
		setContentView(R.layout.activity_pause_def_edit);
	}

	/**
	 * The editor gets the key first; if it returns false or is not attached, the default activity
	 * handling runs, so for example the back key still works.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		Fragment pauseEdit = getSupportFragmentManager()
				.findFragmentById(R.id.frag_pause_def_edit);
		if (pauseEdit instanceof OnKeyDown && pauseEdit.isAdded())
			returnValue = ((OnKeyDown) pauseEdit).onKeyDown(keyCode, event);

		if (!returnValue)
			returnValue = super.onKeyDown(keyCode, event);
		return returnValue;
	}

	/**
	 * Passes the id and position on to the project selector fragment, but only if it is attached
	 * and implements OnProjectInit.
	 */
	@Override
	public void onInit(Fragment sender, long id, int position) {
		Fragment projectSpinner = getSupportFragmentManager()
				.findFragmentById(R.id.frag_project_select);
		if (projectSpinner instanceof InitInterfaces.OnProjectInit && projectSpinner.isAdded())
			((InitInterfaces.OnProjectInit) projectSpinner).onInit(sender, id, position);
	}

	@Override
	public void onInit(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	/**
	 * A project chosen in the selector reaches the editor as onChanged with the same id and
	 * position.
	 */
	@Override
	public void onSelected(Fragment sender, long id, int position) {
		Fragment pauseDefinition = getSupportFragmentManager().findFragmentById(
				R.id.frag_pause_def_edit);
		if (pauseDefinition instanceof ChangedInterfaces.OnProjectChanged && pauseDefinition.isAdded())
			((ChangedInterfaces.OnProjectChanged) pauseDefinition).onChanged(sender, id, position);
	}

	@Override
	public void onSelected(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	/**
	 * Only a ProjectSelectorSpinnerFragment sender triggers the editor's init, so the editor
	 * reacts only once the project list is ready.
	 */
	@Override
	public void onInitializationCompleted(Fragment sender) {
		if (sender instanceof ProjectSelectorSpinnerFragment) {
			Fragment pauseDefinition = getSupportFragmentManager().findFragmentById(
					R.id.frag_pause_def_edit);
			if (pauseDefinition instanceof OnInsitializationCompleted
					&& pauseDefinition.isAdded())
				((OnInsitializationCompleted) pauseDefinition).init(sender);
		}
	}

	/**
	 * Multi-value variants here and above are not supported and always throw.
	 */
	@Override
	public void init(Fragment sender) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}
}
