/*
 * Shows the statistics screen from its layout, with a statistics menu and an up button, and passes
 * menu items to MenuManager before the default handling.
 */
package de.briberix.android.worktime.ui;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;

public class StatisticsActivity extends SherlockFragmentActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_stytistics);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getSupportMenuInflater().inflate(R.menu.menu_statistics, menu);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items that MenuManager does not handle fall through to the default handling.
		boolean returnValue = MenuManager.handleMenu(item, this);
		
		if (!returnValue)
			returnValue = super.onOptionsItemSelected(item);
		
		return returnValue;
	}
}
