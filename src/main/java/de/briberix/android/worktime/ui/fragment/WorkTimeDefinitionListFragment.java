/*
 * Lists the saved work time definitions, loaded through a CursorLoader from the preference content
 * provider, and passes edit or new requests to the hosting activity when it implements the
 * definition selection interface. onActivityCreated attaches an adapter with no cursor, shows the
 * progress bar and starts the loader. onLoadFinished swaps the cursor in and switches between
 * list, empty view and count, while onLoaderReset drops it again. A context menu on the list
 * offers edit and delete.
 */
package de.briberix.android.worktime.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationEntry;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * 
 * This class is used to show all saved work time definitions in the database.
 *
 */
public class WorkTimeDefinitionListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	private static final int _LM_WORKTIME_DEF_LOAD = 1;
	/**
	 * Static, so it is shared by every instance of this fragment; onCreate clears it before
	 * refilling, otherwise each recreation would append the same three entries again.
	 */
	private static final ColumnFormatTranslationList _AdapterColumnList = new ColumnFormatTranslationList();
	/**
	 * The adapter does not display "_id", but it becomes the row id passed to onListItemClick and
	 * to the context menu info, so it must stay in the projection.
	 */
	private static final String[] _SelectColumnList = { "_id", "pj_name", "wtd_type_name", "wtd_active" };
	/**
	 * Three view ids, as many as the entries onCreate adds to _AdapterColumnList, listed in the
	 * same order as those entries.
	 */
	private static final int[] _ColumnViews = {	R.id.text_1x1, R.id.text_2x1, R.id.text_3x1_check };
	
	private AdvancedCursorAdapter _WorkTimeDefinitionAdapter;
	
	private TextView _EntryCount = null, _NoDataView;
	private ProgressBar _OnLoading;
	private ListView _List;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		_AdapterColumnList.clear();
		
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("pj_name", FormatTypeEnum.None, true));
    	_AdapterColumnList.add(new ColumnFormatTranslationEntry("wtd_type_name", FormatTypeEnum.None, true));
		// The active flag is the only entry with the Bool format, and the last view id it lines up
		// with is the check view.
		_AdapterColumnList.add(new ColumnFormatTranslationEntry("wtd_active", FormatTypeEnum.Bool, false));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
        	
		_List = (ListView)getView().findViewById(android.R.id.list);
		_NoDataView = (TextView)getView().findViewById(R.id.no_data);
		_OnLoading = (ProgressBar)getView().findViewById(R.id.loading_data);
		_EntryCount = (TextView)getView().findViewById(R.id.lbl_count_value);
		
		// Create an empty adapter we will use to display the loaded data.
		_WorkTimeDefinitionAdapter = new AdvancedCursorAdapter(getActivity(), R.layout.list_row_2x1x1check, null, _AdapterColumnList, _ColumnViews, 0);
		
		// The adapter starts without a cursor; rows appear only once onLoadFinished swaps one in.
		setListAdapter(_WorkTimeDefinitionAdapter);
		
		// Until the first load returns, only the progress bar is visible.
		_List.setVisibility(View.GONE);
    	_OnLoading.setVisibility(View.VISIBLE);
    	_NoDataView.setVisibility(View.GONE);
		
		// Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(_LM_WORKTIME_DEF_LOAD, null, this);
        
		Button cmdNewWorkTimeDefinition = (Button)getView().findViewById(R.id.cmd_new_worktime_definition);
		
		// The id -1L and position -1 tell the activity to create a new definition. If the activity
		// lacks the interface, the click does nothing.
		cmdNewWorkTimeDefinition.setOnClickListener(new View.OnClickListener()
		{
		     @Override
		     public void onClick(View v)
		     {
		    	 // Send by interface "create new element selected".
                 if(getActivity() instanceof SelectedInterfaces.OnWorkTimeDefinitionSelected)
                 	((SelectedInterfaces.OnWorkTimeDefinitionSelected)getActivity()).onSelected(WorkTimeDefinitionListFragment.this, -1L, -1);
		     }
		});
	}

	/**
	 * Registering here and unregistering in onStop limits the context menu registration to the
	 * time the fragment is started.
	 */
	@Override
    public void onStart()
    {
        // Be sure that we are able to get a context menu.
		registerForContextMenu(getActivity().findViewById(android.R.id.list));
        
        super.onStart();
    }
	
	@Override
    public void onStop()
    {
        // Unregister the context menu.
		unregisterForContextMenu(getActivity().findViewById(android.R.id.list));
        
        super.onStop();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.frag_worktime_definition_list, container, false);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only the list view gets the edit and delete menu; other views fall through to the
		// default handling.
		if(v.getId() == android.R.id.list)
			getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
		
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// info.id is the "_id" of the long-pressed row, taken from the adapter's cursor.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
        switch (item.getItemId())
        {
	         case R.id.mnu_edit:
	         {
	        	 // Send by interface "on list element selected".
	             if(getActivity() instanceof SelectedInterfaces.OnWorkTimeDefinitionSelected)
	             	((SelectedInterfaces.OnWorkTimeDefinitionSelected)getActivity()).onSelected(this, info.id, info.position);
	             break;
	         }
	         // Work time rows point at their definition through "wtd_id", so they are deleted
	         // first, and then the definition with the same id as its "_id".
	         case R.id.mnu_delete:
	         {
	        	 // Delete first all depending data.
	        	 getActivity().getContentResolver().delete(PreferenceContentProvider.CONTENT_URI_WORK_TIME, "wtd_id =?", new String[] { String.valueOf(info.id) });
	        	 // Now remove the selected work time definition.
	        	 getActivity().getContentResolver().delete(PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, "_id =?", new String[] { String.valueOf(info.id) });
	        	 
	        	 break;
	         }
        }
		
		return super.onContextItemSelected(item);
	}
	
	/* ######################### */
	/* #### PUBLIC OVERRIDES ### */
	/* ######################### */
	
	@Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
		// Send by interface "item selected".
        if(getActivity() instanceof SelectedInterfaces.OnWorkTimeDefinitionSelected)
        	((SelectedInterfaces.OnWorkTimeDefinitionSelected)getActivity()).onSelected(this, id, position);

        super.onListItemClick(l, v, position, id);
    }
	
	/* ##################################### */
	/* ### LOADER_MANAGER_CALLBACKS_LOADER ### */
	/* ##################################### */
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle arg)
	{
		CursorLoader returnValue = null;

		switch (id)
        {
			case _LM_WORKTIME_DEF_LOAD:
			{
				// Order the work time definitions by active flag.
				String sortOrder = "wtd_active ASC";
	            // The edit screen treats a non-zero "wtd_active" as active, so ascending order
	            // lists inactive definitions (0) before active ones (1).
	            returnValue = new CursorLoader(getActivity(), PreferenceContentProvider.CONTENT_URI_WORK_TIME_DEFINITION, _SelectColumnList, null, null, sortOrder);
	            break;
			}
        }
		
        // Any unknown loader id gets null back.
        return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
		switch(loader.getId())
		{
			case _LM_WORKTIME_DEF_LOAD:
			{
				// Swap the new cursor in.  (The framework will take care of closing the
		        // old cursor once we return.)
		        if (_WorkTimeDefinitionAdapter != null)
		        	_WorkTimeDefinitionAdapter.swapCursor(data);
		        
		        // Check if data is available to view.
            	if(data != null && data.getCount() > 0)
            	{
            		// For example, a cursor with 3 rows makes the list visible, hides the progress
            		// bar and the empty view, and sets the count label to "3".
            		_List.setVisibility(View.VISIBLE);
    		    	_OnLoading.setVisibility(View.GONE);
    		    	_NoDataView.setVisibility(View.GONE);
    		    	_EntryCount.setText(String.valueOf(data.getCount()));
            	}
            	else
            	{
            		// A null cursor and a cursor with zero rows are handled the same way: empty
            		// view shown and count "0". The progress bar is hidden in both branches.
            		_List.setVisibility(View.GONE);
    		    	_OnLoading.setVisibility(View.GONE);
    		    	_NoDataView.setVisibility(View.VISIBLE);
    		    	_EntryCount.setText("0");
            	}
		    	
				break;
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		switch(loader.getId())
		{
			case _LM_WORKTIME_DEF_LOAD:
			{
				// This is called when the last Cursor provided to onLoadFinished()
		        // above is about to be closed.  We need to make sure we are no
		        // longer using it.
		        if (_WorkTimeDefinitionAdapter != null)
		        	_WorkTimeDefinitionAdapter.swapCursor(null);
		        
		    	// After a reset the screen shows the same state as a load that returned no rows.
		    	_List.setVisibility(View.GONE);
		    	_OnLoading.setVisibility(View.GONE);
		    	_NoDataView.setVisibility(View.VISIBLE);
		    	_EntryCount.setText("0");
		    	
		        break;
			}
		}
	}
}
