/*
 * Lists the dynamic value sets from the report content provider in a spinner and reports the
 * user's choice to the hosting activity. A cursor loader fills the adapter; it is restarted on
 * every start and whenever the "with all" flag changes. A selection requested through onInit is
 * stored and applied again after each load, because the spinner may still be empty when the
 * request arrives. The _IsInitialized flag is cleared in onStart and set when a load finishes or
 * resets, and selection events reach the activity only while it is set. After each load, an
 * activity implementing OnInsitializationCompleted is told that this fragment is ready.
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
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * Fragment with a <code>Spinner</code> showing the available dynamic value sets.
 * @see com.actionbarsherlock.app.SherlockFragment
 */
public class DynamicValueSelectorSpinnerFragment
    extends SherlockFragment
    implements IWithAll, LoaderManager.LoaderCallbacks<Cursor>, IDeactivatable, InitInterfaces.OnDynamicValueInit
{
    /**
     * Loader id; the loader callbacks switch on it, so only this query feeds the adapter.
     */
    private static final int _LM_DYNAMIC_VALUES = 1;
    /**
     * The "_id" column is required by the cursor adapter and supplies the item ids that onInit
     * compares with.
     */
    private static final String _DYNAMIC_VALUE_PROJECTION[] = new String[] {
        "_id",
        "dv_name",
        "dv_comment",
    };

    /**
     * Intent extra key; when it is true, the spinner uses the preference-styled item layouts.
     */
    public static final String FOR_PREFERENCES = "for_prefs";

    /**
     * Shared by all instances and filled once in the static block; its order matches _ColumnViews,
     * so dv_name goes to line1 and dv_comment to line2.
     */
    private static final ColumnFormatTranslationList _ColumnList = new ColumnFormatTranslationList();
    static {
        _ColumnList.add("dv_name",
                        FormatTypeEnum.None,
                        true);

        _ColumnList.add("dv_comment",
                FormatTypeEnum.None,
                true);
    }
    private static final int[] _ColumnViews = {
        R.id.line1,
        R.id.line2
    };

    /**
     * When true, the loader query drops the ready-condition filter and lists every row.
     */
    private boolean                   _WithAll          = false;
    private Spinner                   _DynamicValueSpinner = null;
    private AdvancedCursorAdapter     _DynamicValueAdapter = null;
    private boolean                   _InPrefs             = false;
    /**
     * Gates forwarding of selection events to the activity, so selections the spinner makes on its
     * own while loading are not reported.
     */
    private boolean                   _IsInitialized       = false;
    /**
     * This value and _InitPosition hold the last requested selection, so that onLoadFinished can
     * apply it once the cursor has arrived.
     */
    private long                      _InitId              = ISelected.NONE_SELECTED;
    private int                       _InitPosition        = -1;

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated (savedInstanceState);

        // The intent may carry no extras; _InPrefs then stays false.
        if (getActivity ().getIntent ().getExtras () != null)
        {
            Bundle extras = getActivity ().getIntent ().getExtras ();

            if (extras.containsKey (FOR_PREFERENCES))
                _InPrefs = extras.getBoolean (FOR_PREFERENCES);
        }

        _DynamicValueSpinner = (Spinner)getView ().findViewById (R.id.sel_items);
        // The adapter is created without a cursor; onLoadFinished supplies one through swapCursor.
        // The two-line layout is passed here and a one-line layout through setViewResource.
        _DynamicValueAdapter = new AdvancedCursorAdapter (getActivity (),
                                                          _InPrefs ? R.layout.spinner_2line_item_pref : R.layout.spinner_2line_item,
                                                          null,
                                                          _ColumnList,
                                                          _ColumnViews,
                                                          0);
        _DynamicValueAdapter.setViewResource(_InPrefs ? R.layout.spinner_1line_item_pref : R.layout.spinner_1line_item);

        // If the inflated layout has no sel_items view, the spinner stays null, and every later
        // use checks for that.
        if (_DynamicValueSpinner != null)
            _DynamicValueSpinner.setAdapter (_DynamicValueAdapter);
    }

    @Override
    public Loader<Cursor> onCreateLoader (int id, Bundle args)
    {
        CursorLoader curLoader = null;

        switch (id)
        {
        case _LM_DYNAMIC_VALUES:
            // Without "with all", only rows whose dv_ready_condition is 1 are listed; a null
            // selection returns all rows.
            String selection = _WithAll ? null : "dv_ready_condition =1";

            curLoader = new CursorLoader(getActivity (),
                    ReportContentProvider.CONTENT_URI_DYNAMIC_VALUE,
                    _DYNAMIC_VALUE_PROJECTION,
                    selection,
                    null,
                    null);
            break;
        // An unknown loader id yields a null loader.
        default:
            break;
        }

        return curLoader;
    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate (R.layout.frag_selector_spinner, container, false);
    }

    @Override
    public void onInit (Fragment sender, long id, int position)
    {
        // The request is stored even when it is applied at once, so a later reload selects the
        // same item again.
        _InitId       = id;
        _InitPosition = position;

        // A non-negative position with a non-positive id selects by position; for example,
        // onInit(sender, 0, 3) selects row 3. Otherwise the rows are scanned for the matching item
        // id: id 7 at row 2 selects row 2, and an id that no row has leaves the selection
        // unchanged.
        if (_DynamicValueSpinner != null && _DynamicValueAdapter != null && position >= 0 && id <= 0L)
            _DynamicValueSpinner.setSelection (position);
        else
        if (_DynamicValueSpinner != null && _DynamicValueAdapter != null)
        {
            // Select by using internal dynamic value id
            for (int x = 0; x < _DynamicValueSpinner.getCount (); x ++)
            {
                if (_DynamicValueAdapter.getItemId (x) == id)
                {
                    _DynamicValueSpinner.setSelection (x);
                    break;
                }
            }
        }
    }

    @Override
    public void onInit (Fragment sender, long[] ids, int[] positions)
    {
        // Only single selection is supported.
        throw new UnsupportedOperationException(getActivity ().getString (R.string.ex_unsupported_operation));
    }

    @Override
    public void onLoaderReset (Loader<Cursor> loader)
    {
        switch (loader.getId ())
        {
        case _LM_DYNAMIC_VALUES:
            if (_DynamicValueAdapter != null)
                _DynamicValueAdapter.swapCursor (null);
            break;

        default:
            break;
        }

        // A reset also marks the fragment initialized, so later user selections are still
        // forwarded.
        _IsInitialized = true;
    }

    @Override
    public void onLoadFinished (Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId ())
        {
        case _LM_DYNAMIC_VALUES:
            if (_DynamicValueAdapter != null)
                _DynamicValueAdapter.swapCursor (data);
            break;

        default:
            break;
        }

        _IsInitialized = true;

        // The stored selection is applied only if one was requested, meaning a positive id or a
        // non-negative position. This runs after _IsInitialized is set, so the spinner's resulting
        // selection event is not filtered out.
        if (_InitId > 0 || _InitPosition >= 0)
            onInit (this, _InitId, _InitPosition);

        if (getActivity () instanceof OnInsitializationCompleted)
            ((OnInsitializationCompleted) getActivity ()).onInitializationCompleted (this);
    }

    @Override
    public void onStart ()
    {
        // Cleared so that selection events fired while the new load runs are not passed to the
        // activity.
        _IsInitialized = false;

        if (_DynamicValueSpinner != null)
        {
            // The listener is installed here and removed in onStop, so no events reach the
            // activity while the fragment is stopped.
            _DynamicValueSpinner.setOnItemSelectedListener  (new AdapterView.OnItemSelectedListener () {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                    if (_IsInitialized && getActivity () instanceof SelectedInterfaces.OnDynamicValueSelectSelected)
                        ((SelectedInterfaces.OnDynamicValueSelectSelected) getActivity ()).onSelected (DynamicValueSelectorSpinnerFragment.this, id, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent)
                {
                    if (_IsInitialized && getActivity () instanceof SelectedInterfaces.OnDynamicValueSelectSelected)
                        ((SelectedInterfaces.OnDynamicValueSelectSelected) getActivity ()).onSelected (DynamicValueSelectorSpinnerFragment.this, ISelected.NONE_SELECTED, -1);
                }

            });
        }

        // restartLoader discards any earlier loader, so each start queries again with the current
        // _WithAll filter.
        getLoaderManager ().restartLoader (_LM_DYNAMIC_VALUES, null, this);

        super.onStart();
    }

    @Override
    public void onStop ()
    {
        if (_DynamicValueSpinner != null)
            _DynamicValueSpinner.setOnItemSelectedListener (null);

        super.onStop ();
    }

    @Override
    public void setEnabled (Fragment sender, boolean enabled)
    {
        if (_DynamicValueSpinner != null)
        {
            // Enabling reports the spinner's current selection to the activity. Disabling reports
            // NONE_SELECTED with position -1, so a disabled selector counts as no choice.
            _DynamicValueSpinner.setEnabled (enabled);

            if (enabled)
            {
                if (_IsInitialized && getActivity () instanceof SelectedInterfaces.OnDynamicValueSelectSelected)
                    ((SelectedInterfaces.OnDynamicValueSelectSelected) getActivity ()).onSelected (this, _DynamicValueSpinner.getSelectedItemId (), _DynamicValueSpinner.getSelectedItemPosition ());
            }
            else
            {
                if (_IsInitialized && getActivity () instanceof SelectedInterfaces.OnDynamicValueSelectSelected)
                    ((SelectedInterfaces.OnDynamicValueSelectSelected) getActivity ()).onSelected (this, ISelected.NONE_SELECTED, -1);
            }
        }
    }

    @Override
    public void setWithAll (boolean withAll)
    {
        _WithAll = withAll;

        // The loader is restarted so that onCreateLoader builds its selection from the new flag.
        getLoaderManager ().restartLoader (_LM_DYNAMIC_VALUES, null, this);
    }

}
