/*
 * Lists work time definitions and opens WorkTimeEditActivity. A positive id edits that definition.
 * Any other id first asks for a work time type in a single-choice dialog, then opens the editor
 * with id -1 and the type's code under "TYPE". Selections from other senders are ignored.
 */
package de.briberix.android.worktime.prefs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.WorkTimeType;
import de.briberix.android.worktime.ui.fragment.WorkTimeDefinitionListFragment;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class WorkTimeDefinitionListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnWorkTimeDefinitionSelected
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_worktime_definition_list);
	}

	@Override
	public void onSelected(Fragment sender, long id, int position)
	{
		if(sender instanceof WorkTimeDefinitionListFragment)
		{
			if (id > 0)
			{
				Intent worktimeEdit = new Intent(this, WorkTimeEditActivity.class);
				
				worktimeEdit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				worktimeEdit.putExtra("id", id);
				
				startActivity(worktimeEdit);
			}
			else
			{
				AlertDialog.Builder typeDialog = new AlertDialog.Builder(this);
		    
				typeDialog.setTitle(R.string.wtd_dlg_title);
				typeDialog.setSingleChoiceItems(R.array.worktime_type, -1, new DialogInterface.OnClickListener()
				{
	        		public void onClick(DialogInterface dialog, int item)
	        		{
	        			// The dialog shows worktime_type, while the enum name comes from
	        			// worktime_type_value at the same index, so both arrays must match in
	        			// order and length. valueOf throws for a name with no WorkTimeType
	        			// constant.
	        			WorkTimeType type = WorkTimeType.valueOf(getResources().getStringArray(R.array.worktime_type_value)[item]);
	        			
	        			dialog.dismiss();

	        			Intent worktimeEdit = new Intent(WorkTimeDefinitionListActivity.this, WorkTimeEditActivity.class);
	    				
	        			worktimeEdit.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    				// The cast stores the extra as a long, as WorkTimeEditActivity reads it
	    				// with getLong; an int extra would make getLong return its default
	    				// instead.
	    				worktimeEdit.putExtra("id", (long)-1);

	    				worktimeEdit.putExtra("TYPE", type.getEnumCode());
	    				
	    				startActivity(worktimeEdit);
	    		    }
	    	    });
				
	    		AlertDialog dlgWTType = typeDialog.create();
			
        		dlgWTType.show();
			}
		}
	}

	@Override
	public void onSelected(Fragment sender, long[] id, int[] position)
	{
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
	}
	
}
