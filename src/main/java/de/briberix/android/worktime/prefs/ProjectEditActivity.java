/*
 * Hosts the project edit fragment and lets it handle key presses before the activity does.
 */
package de.briberix.android.worktime.prefs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;

public class ProjectEditActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project_edit);
	}

	/**
	 * The editor fragment gets the key first; the default activity handling runs only if it is not
	 * attached, does not implement OnKeyDown, or returns false.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean returnValue = false;
		Fragment projectEdit = getSupportFragmentManager().findFragmentById(
				R.id.frag_project_edit);
		if (projectEdit instanceof OnKeyDown && projectEdit.isAdded())
			returnValue = ((OnKeyDown) projectEdit).onKeyDown(keyCode, event);

		if (!returnValue)
			returnValue = super.onKeyDown(keyCode, event);
		return returnValue;
	}
}
