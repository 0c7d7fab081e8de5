/*
 * Shows the time type list and opens TimeTypeEditActivity for the picked entry, passing its id and
 * list position as extras.
 */
package de.briberix.android.worktime.prefs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class TimeTypeListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnTimeTypeSelected
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_time_type_list);
	}

	@Override
	public void onSelected(Fragment sender, long id, int position)
	{
		Intent timeTypeEditIntent = new Intent(this, TimeTypeEditActivity.class);
		
		timeTypeEditIntent.putExtra("id", id);
		timeTypeEditIntent.putExtra("position", position);
		// With CLEAR_TOP, an editor already in the task comes to the top and everything above it
		// is finished, instead of another copy stacking up.
		timeTypeEditIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(timeTypeEditIntent);
	}

	@Override
	public void onSelected(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}

}
