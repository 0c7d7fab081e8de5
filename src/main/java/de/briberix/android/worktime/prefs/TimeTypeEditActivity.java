/*
 * Hosts a time type editor fragment and a project spinner and passes messages between them. Key
 * presses go to the editor first, and project selections reach it as change notices. Project init
 * requests are forwarded to the spinner, and the spinner's finished initialization triggers the
 * editor's init. Each relay looks up its fragment by id every time, and skips it when it lacks the
 * interface or is not added, so no fragment reference is kept.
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

public class TimeTypeEditActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnProjectSelected, InitInterfaces.OnProjectInit, OnInsitializationCompleted
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Puts the flag into the activity's intent, where fragments of this activity can read it.
		getIntent().putExtra("for_prefs", true);

		setContentView(R.layout.activity_time_type_edit);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = false;

		// The editor consumes a key by returning true. Otherwise the default handling runs, so
		// Back still closes the activity.
		if (getSupportFragmentManager().findFragmentById(R.id.frag_time_type_edit) instanceof OnKeyDown)
		{
			returnValue = ((OnKeyDown)getSupportFragmentManager().findFragmentById(R.id.frag_time_type_edit)).onKeyDown(keyCode, event);
		}

		if (!returnValue)
		{
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public void onSelected(Fragment sender, long id, int position)
	{
		Fragment timeType = getSupportFragmentManager().findFragmentById(R.id.frag_time_type_edit);

		// The calling spinner is passed on as sender along with the picked id and position.
		if (timeType instanceof ChangedInterfaces.OnProjectChanged && timeType.isAdded())
		{
			((ChangedInterfaces.OnProjectChanged)timeType).onChanged(sender, id, position);
		}
	}

	@Override
	public void onSelected(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void onInit(Fragment sender, long id, int position)
	{
		Fragment projectSpinner = getSupportFragmentManager().findFragmentById(R.id.frag_project_select);
		
		if (projectSpinner instanceof InitInterfaces.OnProjectInit && projectSpinner.isAdded())
		{
			((InitInterfaces.OnProjectInit)projectSpinner).onInit(sender, id, position);
		}
	}

	@Override
	public void onInit(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void onInitializationCompleted(Fragment sender)
	{
		// Only the project spinner's completion is forwarded; completions from other fragments are
		// ignored.
		if (sender instanceof ProjectSelectorSpinnerFragment)
		{
			Fragment timeType = getSupportFragmentManager().findFragmentById(R.id.frag_time_type_edit);
			
			if (timeType instanceof OnInsitializationCompleted && timeType.isAdded())
			{
				((OnInsitializationCompleted)timeType).init(sender);
			}
		}
	}

	@Override
	public void init(Fragment sender)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}
	
}
