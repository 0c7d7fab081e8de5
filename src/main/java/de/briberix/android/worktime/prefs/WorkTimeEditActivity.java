/*
 * Edits one work time definition with an editor fragment chosen by the definition's type. Day and
 * WeekDay each get their own fragment in the wtd_worktime container, and Week or any other code
 * gets none. The type comes from the "TYPE" extra for a new definition, or for a positive id from
 * the wtd_type column read through PreferenceContentProvider. The activity also relays between
 * editor and project spinner: key presses go to the editor, selections become change notices, init
 * requests go to the spinner, and the spinner's finished initialization triggers the editor's
 * init.
 */
package de.briberix.android.worktime.prefs;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.WorkTimeType;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.ui.fragment.ProjectSelectorSpinnerFragment;
import de.briberix.android.worktime.ui.fragment.WorkTimeDayEditFragment;
import de.briberix.android.worktime.ui.fragment.WorkTimeWeekDayEditFragment;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class WorkTimeEditActivity extends SherlockFragmentActivity implements InitInterfaces.OnProjectInit, SelectedInterfaces.OnProjectSelected, OnInsitializationCompleted
{
	/**
	 * Type code from the extra or the database; -100 until one of them supplies it.
	 */
	private int _TYPE = -100;
	private long _ID = -1;

	/**
	 * Editor created by initFragments. It stays null when no type matched, and then every relay
	 * skips it because instanceof is false for null.
	 */
	private Fragment _WorkTimeEdit = null;
	private Fragment _ProjectSelect = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getIntent().putExtra("for_prefs", true);

		setContentView(R.layout.activity_worktime_edit);

		// Looked up right after inflation. It is later named as sender in project change notices.
		_ProjectSelect = getSupportFragmentManager().findFragmentById(R.id.wtd_sel_project);

		if (getIntent().getExtras() != null)
		{
			Bundle extra = getIntent().getExtras();

			if (extra.containsKey("TYPE"))
			{
				_TYPE = extra.getInt("TYPE");

				// The editor is created here only when the type is given directly, as for a new
				// definition.
				initFragments();
			}

			if (extra.containsKey("id"))
			{
				_ID = extra.getLong("id");
			}
		}

		// The stored type wins. With both a TYPE extra and a positive id, initFragments runs twice
		// and the second replace leaves only the stored type's editor. A missing row leaves the
		// extra's editor, if any, in place.
		if (_ID > 0)
		{
			Cursor data = getContentResolver().query(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, new String[]
			{
				"wtd_type"
			}, "_id =?", new String[]
			{
				String.valueOf(_ID)
			}, null);

			if (data.moveToFirst())
			{
				_TYPE = data.getInt(data.getColumnIndex("wtd_type"));

				initFragments();
			}

			data.close();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = false;

		if (_WorkTimeEdit instanceof OnKeyDown && _WorkTimeEdit.isAdded())
		{
			// The editor consumes a key by returning true; otherwise the default handling runs.
			returnValue = ((OnKeyDown)_WorkTimeEdit).onKeyDown(keyCode, event);
		}

		if (!returnValue)
		{
			returnValue = super.onKeyDown(keyCode, event);
		}

		return returnValue;
	}

	@Override
	public void onInit(Fragment sender, long id, int position)
	{
		Fragment projectSpinner = getSupportFragmentManager().findFragmentById(R.id.wtd_sel_project);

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
		if (sender instanceof ProjectSelectorSpinnerFragment && _WorkTimeEdit instanceof OnInsitializationCompleted && _WorkTimeEdit.isAdded())
		{
			((OnInsitializationCompleted)_WorkTimeEdit).init(sender);
		}
	}

	@Override
	public void init(Fragment sender)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void onSelected(Fragment sender, long id, int position)
	{
		// The notice names the stored spinner as sender rather than the fragment that called.
		if (_WorkTimeEdit != null && _WorkTimeEdit.isAdded() && _WorkTimeEdit instanceof ChangedInterfaces.OnProjectChanged)
		{
			((ChangedInterfaces.OnProjectChanged)_WorkTimeEdit).onChanged(_ProjectSelect, id, position);
		}
	}

	@Override
	public void onSelected(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

	private void initFragments()
	{
		if (_TYPE == WorkTimeType.Day.getEnumCode())
		{
			_WorkTimeEdit = new WorkTimeDayEditFragment();
			// The extras as arguments include "id" and the "for_prefs" flag put in onCreate.
			_WorkTimeEdit.setArguments(getIntent().getExtras());

			// replace rather than add, so a second call swaps the editor instead of stacking
			// another one in the container.
			getSupportFragmentManager().beginTransaction().replace(R.id.wtd_worktime, _WorkTimeEdit).commit();
		}
		else if (_TYPE == WorkTimeType.WeekDay.getEnumCode())
		{
			_WorkTimeEdit = new WorkTimeWeekDayEditFragment();
			_WorkTimeEdit.setArguments(getIntent().getExtras());

			getSupportFragmentManager().beginTransaction().replace(R.id.wtd_worktime, _WorkTimeEdit).commit();
		}
		else if (_TYPE == WorkTimeType.Week.getEnumCode())
		{

		}
	}

}
