/*
 * Lists time records from the records view of the content provider, newest start first, optionally
 * limited to one project. A project change arrives through onChanged, which stores the id and
 * restarts the loader; init restarts the loader with the current id. While a load runs, a progress
 * bar replaces the list. onLoadFinished swaps the cursor into the adapter and then shows either
 * the list with its row count or the no-data view. Tapping a row or choosing edit from the
 * long-press menu opens RecordEditActivity with the row's id, and delete removes that record
 * through the content resolver.
 */
package de.briberix.android.worktime.ui.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationEntry;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.prefs.PreferenceHolder;
import de.briberix.android.worktime.ui.RecordEditActivity;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;

/**
 * List fragment showing the time record entries.
 *
 */
public class EntryListFragment
    extends     SherlockListFragment
    implements  ChangedInterfaces.OnProjectChanged, LoaderManager.LoaderCallbacks<Cursor>, OnInsitializationCompleted
{
    /**
     * Loader id; onCreateLoader and the result callbacks switch on it.
     */
    private static final int _LM_ENTRIES = 1;

    /**
     * The list is static, so the one mapping is shared by all instances. Each onCreate rebuilds it
     * because the duration format comes from the preferences.
     */
    private static final ColumnFormatTranslationList _AdapterColumnList = new ColumnFormatTranslationList ();
    /**
     * Projection for the loader. "_id" supplies the row ids used by the click handler and the
     * context menu, and the other eight columns are the ones mapped for display in onCreate.
     */
    private static final String[] _SelectColumnList                     = new String[]{
        "_id",
        "vbr_start_date",
        "vbr_start_time",
        "vbr_end_date",
        "vbr_end_time",
        "pj_name",
        "tt_name",
        "vtr_total_duration",
        "tr_pause_duration"};

    /**
     * Matched in order to the eight columns added in onCreate: start date, start time, end date,
     * end time, pj_name, tt_name, total duration and pause duration.
     */
    private static final int[] _ColumnViews = {
        R.id.text_1x1,
        R.id.text_1x2,
        R.id.text_2x1,
        R.id.text_2x2,
        R.id.text_3x1,
        R.id.text_3x2,
        R.id.text_4x1,
        R.id.text_4x2};

    /**
     * Project filter read by onCreateLoader; NONE_SELECTED and ALL_SELECTED both mean that no
     * filter applies.
     */
    private long                mProjectId      = ISelected.NONE_SELECTED;

    private AdvancedCursorAdapter   _EntryAdapter   = null;
    private ListView                _List           = null;
    private TextView                _NoDataView     = null;
    private ProgressBar             _OnLoading      = null;
    private TextView                _EntryCount     = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cleared first so that a repeated onCreate does not append a second copy of every entry.
        _AdapterColumnList.clear ();
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("vbr_start_date", FormatTypeEnum.ShortDate, false));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("vbr_start_time", FormatTypeEnum.ShortTime, false));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("vbr_end_date", FormatTypeEnum.ShortDate, false));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("vbr_end_time", FormatTypeEnum.ShortTime, false));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("pj_name", FormatTypeEnum.None, true));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("tt_name", FormatTypeEnum.None, true));
        // Both duration columns use the format from the preferences as read at creation time, so a
        // changed setting applies only after the fragment is created again.
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("vtr_total_duration", PreferenceHolder.getInstance (getActivity ()).getDurationFormatEnum(), false));
        _AdapterColumnList.add (new ColumnFormatTranslationEntry("tr_pause_duration", PreferenceHolder.getInstance (getActivity ()).getDurationFormatEnum(), false));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        _List       = (ListView)getView ().findViewById (android.R.id.list);
        _NoDataView = (TextView)getView ().findViewById (R.id.no_data);
        _OnLoading  = (ProgressBar)getView ().findViewById (R.id.loading_data);
        _EntryCount = (TextView)getView ().findViewById (R.id.lbl_count_value);

        // The adapter is created without a cursor; onLoadFinished supplies one through swapCursor.
        _EntryAdapter = new AdvancedCursorAdapter (getActivity (),
                                                   R.layout.list_row_4x2,
                                                   null,
                                                   _AdapterColumnList,
                                                   _ColumnViews,
                                                   0);
        setListAdapter(_EntryAdapter);

        // The progress bar is visible until the first load result arrives.
        _List.setVisibility         (View.GONE);
        _OnLoading.setVisibility    (View.VISIBLE);
        _NoDataView.setVisibility   (View.GONE);

        _List.setOnItemClickListener        (new AdapterView.OnItemClickListener () {
            @Override
            public void onItemClick (AdapterView<?> adapter, View view, int position, long id)
            {
                // Load record via intent
                Intent editRecord = new Intent (getActivity (), RecordEditActivity.class);

                // With CLEAR_TOP, if a RecordEditActivity is already on the back stack, the
                // activities above it are finished and that instance is reused.
                editRecord.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The item id is the row's "_id" value, passed under the key "id".
                editRecord.putExtra ("id", id);

                getActivity ().startActivity (editRecord);
            }

        });
    }

    @Override
    public void onStart ()
    {
        // The context menu is registered only while the fragment is started; onStop removes it
        // again.
        registerForContextMenu (getActivity ().findViewById (android.R.id.list));

        super.onStart ();
    }

    @Override
    public void onStop ()
    {
        unregisterForContextMenu(getActivity ().findViewById (android.R.id.list));

        super.onStop ();
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.frag_entry_list, container, false);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the record list gets the edit and delete menu.
        if (v.getId() == android.R.id.list)
            getActivity ().getMenuInflater ().inflate(R.menu.menu_edit_delete, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the "_id" of the row that was long-pressed, and both menu actions use it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId())
        {
            case R.id.mnu_edit:
                // Load record via intent
                Intent editRecord = new Intent (getActivity (), RecordEditActivity.class);

                editRecord.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                editRecord.putExtra ("id", info.id);

                getActivity ().startActivity (editRecord);
                break;

            case R.id.mnu_delete:
                // The record is deleted by id, and the id is passed as a bound argument rather
                // than built into the where clause.
                getActivity ().getContentResolver ().delete (RecordsContentProvider.CONTENT_URI_TIME_RECORD,
                                                             "_id =?",
                                                             new String[]{String.valueOf(info.id)});
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onChanged (Fragment sender, long id, int position)
    {
        // The loading state is shown before the reload, and onLoadFinished or onLoaderReset
        // replaces it.
        _List.setVisibility         (View.GONE);
        _OnLoading.setVisibility    (View.VISIBLE);
        _NoDataView.setVisibility   (View.GONE);

        // The id is stored before the restart because onCreateLoader reads it from this field.
        mProjectId = id;
        getLoaderManager ().restartLoader (_LM_ENTRIES, null, this);
    }

    @Override
    public void onChanged(Fragment sender, long[] ids, int[] positions)
    {
        throw new UnsupportedOperationException(getActivity ().getString (R.string.ex_unsupported_operation));
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle extra)
    {
        CursorLoader returnValue    = null;
        StringBuilder where         = new StringBuilder();

        // For example, mProjectId 12 builds "pj_id = 12", while ALL_SELECTED or NONE_SELECTED
        // leave the where clause empty. Any other id that is not positive returns a null loader.
        if (mProjectId == ISelected.ALL_SELECTED || mProjectId == ISelected.NONE_SELECTED)
            ; // No filter, all projects
        else
        if (mProjectId > 0)
        // Create string for filtering single project
        {
            where.append("pj_id").append(" = ").append(String.valueOf(mProjectId));
        }
        else
            // No valid project selected
            return null;

        switch (id)
        {
            case _LM_ENTRIES:
                // The selection is passed as where.toString() with no selection arguments, sorted
                // newest first by vbr_start_date_time.
                returnValue = new CursorLoader(getActivity (),
                                               RecordsContentProvider.CONTENT_URI_V_RECORD,
                                               _SelectColumnList,
                                               where.toString (),
                                               null,
                                               "vbr_start_date_time DESC");
                break;
        }

        return returnValue;
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId ()) {
            case _LM_ENTRIES:
                if (_EntryAdapter != null)
                    _EntryAdapter.swapCursor (data);

                break;
        }

        // A null or empty cursor shows the no-data view and a count of "0". Otherwise the list
        // appears and the label shows the number of rows.
        if (data != null && data.getCount () > 0)
        {
            _List.setVisibility         (View.VISIBLE);
            _OnLoading.setVisibility    (View.GONE);
            _NoDataView.setVisibility   (View.GONE);
            _EntryCount.setText         (String.valueOf(data.getCount ()));
        }
        else
        {
            _List.setVisibility         (View.GONE);
            _OnLoading.setVisibility    (View.GONE);
            _NoDataView.setVisibility   (View.VISIBLE);
            _EntryCount.setText         ("0");
        }
    }

    @Override
    public void onLoaderReset (Loader<Cursor> loader)
    {
        // On reset the empty state is shown and the count is cleared before the adapter releases
        // its cursor.
        _List.setVisibility         (View.GONE);
        _OnLoading.setVisibility    (View.GONE);
        _NoDataView.setVisibility   (View.VISIBLE);
        _EntryCount.setText         ("0");

        switch (loader.getId ()) {
            case _LM_ENTRIES:
                if (_EntryAdapter != null)
                    _EntryAdapter.swapCursor (null);
                break;
        }
    }

    @Override
    public void onInitializationCompleted(Fragment sender)
    {
        // This fragment does not act as an initialization listener.
        throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
    }

    @Override
    public void init(Fragment sender)
    {
        // The loader is reloaded with the current mProjectId. The visibility of the views is not
        // reset here; onLoadFinished sets it when the result arrives.
        getLoaderManager ().restartLoader (_LM_ENTRIES, null, this);
    }

}
