/*
 * Spinner of active time types usable for one project: rows whose pj_id equals the current project
 * or is null, optionally limited to rows with tt_all = 1. The loader is restarted in onStart,
 * init, setWithAll and the single-id onChanged. Each result swaps the cursor, reapplies any
 * selection stored by onInit, sets _IsInitialized and notifies the activity if it implements
 * OnInsitializationCompleted. The item listener reports to the activity only while _IsInitialized
 * is true. The array forms of onInit and onChanged, and onInitializationCompleted, throw
 * UnsupportedOperationException.
 */
package de.briberix.android.worktime.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

public class TimeTypeSelectorSpinnerFragment extends SherlockFragment implements IDeactivatable, 
                 InitInterfaces.OnTimeTypeInit, ChangedInterfaces.OnProjectChanged, IWithAll,
                 LoaderManager.LoaderCallbacks<Cursor>, OnInsitializationCompleted {
    /**
     * Loader id used by every loader callback and restart call in this fragment.
     */
    private static final int _LM_TIME_TYPE = 0x01;

    /**
     * When true, the query also requires tt_all = 1; it changes only through setWithAll, which
     * reloads at once.
     */
    private boolean _WithAll = false;
    
    // region Variables for Init Call
    private long _ProjectId = ISelected.ALL_SELECTED;
    /**
     * Remembers the last onInit request so onLoadFinished can reapply it after every reload, which
     * it does when _InitId > 0 or _InitPosition >= 0.
     */
    private long _InitId = ISelected.NOT_DEFINIED;
    private int _InitPosition = -1;
    // endregion
    
    private Spinner _TimeTypeSpinner = null;
    private AdvancedCursorAdapter _TimeTypeAdapter = null;
    
    /**
     * "_id" is included so the adapter item ids can be matched against the id given to onInit.
     */
    private static final String[] _TIME_TYPE_PROJECTION = { 
        "_id", 
        "tt_name", 
        "tt_comment" };
    
    private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
    /**
     * Parallel to _ColumnList: name goes to line1, comment to line2.
     */
    private static final int[] _ColumnViews = new int[] { R.id.line1, R.id.line2 };
    
    static {
        _ColumnList.add("tt_name", FormatTypeEnum.None, true);
        _ColumnList.add("tt_comment", FormatTypeEnum.None, true);
    }
    
    /**
     * Set false in onStart and true once a load result or reset has been handled; until then the
     * selection listener forwards nothing.
     */
    private boolean _IsInitialized = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        _TimeTypeSpinner = (Spinner) getView().findViewById(R.id.sel_items);
        _TimeTypeAdapter = new AdvancedCursorAdapter(getActivity(), R.layout.spinner_2line_item, null, _ColumnList, _ColumnViews, 0);

        // Every later spinner access is guarded in the same way, since the inflated layout might
        // lack R.id.sel_items.
        if(_TimeTypeSpinner != null) {
            _TimeTypeSpinner.setAdapter(_TimeTypeAdapter);
        }
        
        _TimeTypeAdapter.setViewResource(R.layout.spinner_1line_item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_selector_spinner, container, false);
    }
    
    @Override
    public void onStart() {
        // Cleared on each start, so the reload started below counts as a fresh initialization.
        _IsInitialized = false;
        
        if(_TimeTypeSpinner != null) {
            // Attached here and removed in onStop, so the activity receives no selections while
            // the fragment is stopped.
            _TimeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnTimeTypeSelected) {
                        ((SelectedInterfaces.OnTimeTypeSelected) getActivity()).onSelected(
                                TimeTypeSelectorSpinnerFragment.this, id, position);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // Losing the selection is reported as NONE_SELECTED with position -1.
                    if (_IsInitialized && getActivity() instanceof SelectedInterfaces.OnTimeTypeSelected) {
                        ((SelectedInterfaces.OnTimeTypeSelected) getActivity()).onSelected(
                                TimeTypeSelectorSpinnerFragment.this, ISelected.NONE_SELECTED, -1);
                    }
                }
            });
        }
        
        // restartLoader rather than initLoader, so the query is rebuilt from the current
        // _ProjectId and _WithAll on every start.
        getLoaderManager().restartLoader(_LM_TIME_TYPE, null, this);
        
        super.onStart();
    }

    @Override
    public void onStop() {
        if(_TimeTypeSpinner != null) {
            _TimeTypeSpinner.setOnItemSelectedListener(null);
        }
        
        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extras) {
        CursorLoader curLoader = null;
        switch (id) {
        case _LM_TIME_TYPE:
            // For example, with _WithAll true and project 7 the selection is "tt_is_active =1 AND
            // tt_all = 1 AND (pj_id=? OR pj_id IS NULL)" with argument "7".
            StringBuilder where = new StringBuilder();
            where.append("tt_is_active").append(" =1")
                .append(_WithAll ? " AND tt_all = 1" : "")
                .append(" AND (").append("pj_id").append("=? OR ")
                    .append("pj_id").append(" IS NULL)");
            curLoader = new CursorLoader(getActivity(), PreferenceContentProvider.CONTENT_URI_TIME_TYPE, _TIME_TYPE_PROJECTION, 
                    where.toString(), new String[] { String.valueOf(_ProjectId) }, null);
            break;
        }
        return curLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case _LM_TIME_TYPE:        
            if (_TimeTypeAdapter != null) {
                _TimeTypeAdapter.swapCursor(data);
            }
            break;
        }

        // The new cursor may order rows differently, so the stored selection is applied again
        // after each load.
        if(_InitId > 0 || _InitPosition >= 0) {
            onInit(this, _InitId, _InitPosition);
        }
        
        // Set after the restore above, so the completion callback to the activity follows the
        // restored selection.
        _IsInitialized = true;
        
        if(getActivity() instanceof OnInsitializationCompleted) {
            ((OnInsitializationCompleted)getActivity()).onInitializationCompleted(this);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case _LM_TIME_TYPE:
            if (_TimeTypeAdapter != null) {
                _TimeTypeAdapter.swapCursor(null);
            }
            break;
        }
        
        // A reset also counts as initialized, so listener events are forwarded again afterwards.
        _IsInitialized = true;
    }

    @Override
    public void setEnabled(Fragment sender, boolean enabled) {
        if (_TimeTypeSpinner != null) {
            _TimeTypeSpinner.setEnabled(enabled);
        }
    }

    @Override
    public void setWithAll(boolean withAll) {
        _WithAll = withAll;
        // The filter changed, so the query is rebuilt right away.
        getLoaderManager().restartLoader(_LM_TIME_TYPE, null, this);
    }

    @Override
    public void onInitializationCompleted(Fragment sender) {
        // This fragment only sends the completion notice; it never expects to receive one.
        throw new UnsupportedOperationException(
                getActivity().getString(R.string.ex_unsupported_operation));
    }

    @Override
    public void init(Fragment sender) {
        getLoaderManager().restartLoader(_LM_TIME_TYPE, null, this);
    }

    @Override
    public void onInit(Fragment sender, long id, int position) {        
        // The request is stored even if the spinner or adapter is not ready yet, so onLoadFinished
        // can apply it later.
        _InitId = id;
        _InitPosition = position;

        // Position wins only when id <= 0; otherwise the rows are scanned for a matching item id.
        // For example, id 0 with position 3 selects row 3, while id 12 selects the row whose id is
        // 12 and leaves the selection unchanged if no row matches.
        if (_TimeTypeSpinner != null && _TimeTypeAdapter != null && 
                position >= 0 && id <= 0) {
            _TimeTypeSpinner.setSelection(position);
        } else if(_TimeTypeSpinner != null && _TimeTypeAdapter != null) {
            for(int i=0; i<_TimeTypeSpinner.getCount();i++) {
                if(_TimeTypeAdapter.getItemId(i) == id) {
                    _TimeTypeSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    @Override
    public void onInit(Fragment sender, long[] ids, int[] positions) {
        throw new UnsupportedOperationException(
                getActivity().getString(R.string.ex_unsupported_operation));
    }

    @Override
    public void onChanged(Fragment sender, long id, int position) {
        // The new project id becomes the pj_id selection argument of the restarted query.
        _ProjectId = id;
        getLoaderManager().restartLoader(_LM_TIME_TYPE, null, this);
    }

    @Override
    public void onChanged(Fragment sender, long[] ids, int[] positions) {
        throw new UnsupportedOperationException(
                getActivity().getString(R.string.ex_unsupported_operation));
    }
}
