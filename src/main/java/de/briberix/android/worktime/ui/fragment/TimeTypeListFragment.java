/*
 * Shows all time types from the preference content provider in a list, with name, comment and
 * active flag, and passes item choices on to the hosting activity. onActivityCreated builds the
 * adapter without a cursor, shows the progress bar and starts the loader. onCreateLoader queries
 * the time type URI, and onLoadFinished swaps the cursor in, switches between the list and the
 * no-data view, and sets the count label. Item taps, the edit menu entry and the new button reach
 * the activity through SelectedInterfaces.OnTimeTypeSelected, while the delete entry removes the
 * row directly through the content resolver.
 */
package de.briberix.android.worktime.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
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
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class TimeTypeListFragment extends SherlockListFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Loader id checked by every loader callback's switch; it is the only loader this fragment
     * starts.
     */
    private static final int _LM_TIME_TYPE_LOAD = 0x01;

    /**
     * The three arrays below run in parallel: entry i of _AdapterColumnList is drawn into view
     * _ColumnViews[i], and _SelectColumnList is the query projection, which adds "_id" to the
     * three shown columns.
     */
    private static final ColumnFormatTranslationList _AdapterColumnList;
    private static final String[] _SelectColumnList;
    private static final int[] _ColumnViews;
    
    static {
        _AdapterColumnList = new ColumnFormatTranslationList();
        _AdapterColumnList.add(new ColumnFormatTranslationEntry(
                "tt_name",
                FormatTypeEnum.None, true));
        _AdapterColumnList.add(new ColumnFormatTranslationEntry(
                "tt_comment",
                FormatTypeEnum.None, true));
        // The active flag uses the Bool format and is drawn into the check view
        // R.id.text_3x1_check.
        _AdapterColumnList.add(new ColumnFormatTranslationEntry(
                "tt_is_active",
                FormatTypeEnum.Bool, false));
        
        _SelectColumnList = new String[] { "_id", "tt_name", "tt_comment", "tt_is_active" };
        
        // Order must match _AdapterColumnList: name, comment, active flag.
        _ColumnViews = new int[] { R.id.text_1x1, R.id.text_2x1, R.id.text_3x1_check };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * These views are looked up in onActivityCreated, and the loader callbacks use them without
     * null checks, so they rely on that lookup having run first.
     */
    private ListView _List;
    private TextView _NoDataView;
    private ProgressBar _OnLoading;
    private TextView _EntryCount;

    private AdvancedCursorAdapter _TimeTypeAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        _List = (ListView) getView().findViewById(android.R.id.list);
        _NoDataView = (TextView) getView().findViewById(R.id.no_data);
        _OnLoading = (ProgressBar) getView()
                .findViewById(R.id.loading_data);
        _EntryCount = (TextView) getView().findViewById(
                R.id.lbl_count_value);
        
        // The adapter starts with a null cursor; rows appear only once onLoadFinished swaps in the
        // loaded cursor.
        _TimeTypeAdapter = new AdvancedCursorAdapter(
                getActivity(),
                R.layout.list_row_2x1x1check, null, _AdapterColumnList,
                _ColumnViews, 0);
        setListAdapter(_TimeTypeAdapter);

        // Start out with a progress indicator.
        _List.setVisibility(View.GONE);
        _OnLoading.setVisibility(View.VISIBLE);
        _NoDataView.setVisibility(View.GONE);

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(_LM_TIME_TYPE_LOAD, null, this);
        
        // The new button sends NONE_SELECTED with position -1, so the activity receives no
        // existing row.
        Button cmdNewTimeType = (Button) getView().findViewById(R.id.cmd_new_time_type);
        cmdNewTimeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the activity does not implement the listener interface, the click does
                // nothing.
                if(getActivity() instanceof SelectedInterfaces.OnTimeTypeSelected) {
                    ((SelectedInterfaces.OnTimeTypeSelected) getActivity()).onSelected(TimeTypeListFragment.this, ISelected.NONE_SELECTED, -1);
                }
            }
        });        
    }

    /**
     * The context menu is registered here and unregistered in onStop, so long presses open it only
     * while the fragment is started.
     */
    @Override
    public void onStart() {
        // register context menu to time type list
        registerForContextMenu(getActivity().findViewById(android.R.id.list));

        super.onStart();
    }

    @Override
    public void onStop() {
        unregisterForContextMenu(getActivity().findViewById(android.R.id.list));

        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater
                .inflate(R.layout.frag_time_type_list, container, false);
    }

    /**
     * Only long presses on the list view get the edit/delete menu; any other view gets only what
     * the superclass adds.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // differentiate the context menu source using the ID of the view
        if (v.getId() == android.R.id.list) {
            // The menu context is the time type list
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.menu_edit_delete, menu);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // For list items this info is an AdapterContextMenuInfo, whose id is the adapter item id
        // of the pressed row; both cases below cast to it.
        ContextMenu.ContextMenuInfo info = item.getMenuInfo();

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.mnu_edit:
            // Edit passes the row id but position -1, because the context menu supplies only the
            // id.
            if(getActivity() instanceof SelectedInterfaces.OnTimeTypeSelected) {
                ((SelectedInterfaces.OnTimeTypeSelected) getActivity()).onSelected(this, ((AdapterView.AdapterContextMenuInfo) info).id, -1);
            }
            break;
        case R.id.mnu_delete: {
            // Deletes the single row whose _id equals the pressed item's id, passed as a selection
            // argument.
            getActivity().getContentResolver()
                    .delete(PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
                            "_id =?", new String[] { String.valueOf(((AdapterView.AdapterContextMenuInfo) info).id) });
            break;
        }
        }

        return super.onContextItemSelected(item);
    }

    /**
     * A plain tap passes both the row id and its list position to the activity.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(getActivity() instanceof SelectedInterfaces.OnTimeTypeSelected) {
            ((SelectedInterfaces.OnTimeTypeSelected) getActivity()).onSelected(this, id, position);
        }
        super.onListItemClick(l, v, position, id);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
        // Stays null for any loader id other than _LM_TIME_TYPE_LOAD.
        Loader<Cursor> returnValue = null;
        switch (id) {
        case _LM_TIME_TYPE_LOAD: {
            // Rows are grouped by tt_is_active ascending, then sorted by name within each group.
            final String orderBy = "tt_is_active ASC,tt_name ASC";
            returnValue = new CursorLoader(getActivity(),
                    PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
                    _SelectColumnList, null, null, orderBy);
            break;
        }
        }
        return returnValue;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case _LM_TIME_TYPE_LOAD:
            // Replaces the adapter's cursor with the new result.
            if (_TimeTypeAdapter != null) {
                _TimeTypeAdapter.swapCursor(data);
            }

            // A null or empty cursor hides the list and progress bar, shows the no-data view and
            // sets the count to "0"; with 5 rows the list is shown and the label reads "5".
            if (data == null || data.getCount() <= 0) {
                _List.setVisibility(View.GONE);
                _OnLoading.setVisibility(View.GONE);
                _NoDataView.setVisibility(View.VISIBLE);
                _EntryCount.setText("0");
            } else {
                _List.setVisibility(View.VISIBLE);
                _OnLoading.setVisibility(View.GONE);
                _NoDataView.setVisibility(View.GONE);
                _EntryCount.setText(String.valueOf(data.getCount()));
            }
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The cursor is about to become unusable, so the adapter is cleared and the fragment shows
        // the same empty state as an empty result.
        switch (loader.getId()) {
        case _LM_TIME_TYPE_LOAD:
            if (_TimeTypeAdapter != null) {
                _TimeTypeAdapter.swapCursor(null);
            }
            _List.setVisibility(View.GONE);
            _OnLoading.setVisibility(View.GONE);
            _NoDataView.setVisibility(View.VISIBLE);
            _EntryCount.setText("0");
            break;
        }
    }
}
