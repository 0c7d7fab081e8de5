/*
 * Offers a single-choice list of active projects so a project can be picked; with the "with all"
 * flag set, only projects whose pj_all is 1 are listed. The query is restarted on every onStart
 * and on every setWithAll call. When a load finishes, the fragment marks itself initialized,
 * reapplies any selection stored by onInit and tells the activity through
 * OnInsitializationCompleted. Clicks and onInit both report the chosen id and position through
 * OnProjectSelected, but only while _IsInitialized is true. A selection requested before the data
 * exists is therefore kept and applied once the load arrives.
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
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * _IsInitialized is set to false in onStart and set to true by both loader callbacks, and every
 * call to OnProjectSelected checks it. _InitId and _InitPosition hold the last request from onInit
 * until the list can apply it.
 */
public class ProjectSelectorListFragment extends SherlockListFragment   implements  InitInterfaces.OnProjectInit,
                                                                                    IWithAll,
                                                                                    LoaderManager.LoaderCallbacks<Cursor>,
                                                                                    IDeactivatable{

    /** StaticLoaderID für die asynchrone Abfrage der Daten. */  
    private static final int _LM_PROJECTS                    =1;

    /** Projektion für die Abfrage der Projekte. */
    private static final String[] _PROJECT_PROJECTION   ={"_id",
                                                          "pj_name",
                                                          "pj_comment"};
    
    /** Die Spaltenliste mit Formattierung. */
    private static final ColumnFormatTranslationList _ColumnList 
                                                                            =new ColumnFormatTranslationList();
    
    /** Die Spaltenliste mit Text-Views */
    private static final int[] _ColumnViews;
    
    
    /** Sollen alle mit angezogen werden. */
    private boolean                                 _WithAll                =false;
    
    /** Die Liste der Projekte. */
    private ListView                                _ProjectList            =null;
    
    /** Der Adapter f&uuml;r die Projektliste. */
    private AdvancedCursorAdapter                   _ProjectsAdapter        =null;
    
    /** Flag, ob der Fragment vollständig geladen ist. */
    private boolean                                 _IsInitialized          =false;
    
    /** Der Anfangswert für die initalisierung. */
    private long                                    _InitId                 =ISelected.NONE_SELECTED;
    
    /** Die Anfangsposition zur Initalisierung. */
    private int                                     _InitPosition           =-1;
  
    static{
        // Name and comment map by position onto line1 and line2 of the two-line item layout.
        _ColumnList.add("pj_name",
                        FormatTypeEnum.None,
                        true);
        _ColumnList.add("pj_comment",
                        FormatTypeEnum.None,
                        true);

        _ColumnViews = new int[] {R.id.line1,R.id.line2};
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle pSavedInstanceState) {
        super.onActivityCreated(pSavedInstanceState);
        
        _ProjectList =getListView();
        // The adapter starts without a cursor and receives one in onLoadFinished.
        _ProjectsAdapter =new AdvancedCursorAdapter(
                getActivity(),
                R.layout.spinner_2line_item,
                null,
                _ColumnList,
                _ColumnViews, 0);

       if(_ProjectList != null)
            _ProjectList.setAdapter(_ProjectsAdapter);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater  inflater,
            ViewGroup       pContainer,
            Bundle          pSavedInstanceState) {
        return inflater.inflate(R.layout.frag_selector_list, pContainer, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        // Clearing the flag here means clicks and onInit requests made before the restarted query
        // finishes do not reach the activity.
        _IsInitialized =false;

        if(_ProjectList != null){
            // Single choice mode lets the list mark the selected project.
            _ProjectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            _ProjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(
                        AdapterView<?>  pAdaperView,
                        View            pView,
                        int             pPosition,
                        long            pId) {
                    if(_IsInitialized && (getActivity() instanceof SelectedInterfaces.OnProjectSelected))
                        ((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(ProjectSelectorListFragment.this,
                                                                      pId,
                                                                      pPosition);
                }
            });
        }
        
        // restartLoader, not initLoader, is used so every start runs the query again with the
        // current _WithAll value.
        getLoaderManager().restartLoader(_LM_PROJECTS, null, this);
        
        super.onStart();
    }

    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        // The click listener is removed on stop and set again in onStart, so it only exists while
        // the fragment is started.
        if(_ProjectList != null)
            _ProjectList.setOnItemClickListener(null);

        super.onStop();
    }

    @Override
    public Loader<Cursor> onCreateLoader(
            int         pLoaderId,
            Bundle      pExtras) {
        CursorLoader curLoder =null;
        
        switch (pLoaderId) {
            case _LM_PROJECTS:
                // The selection is "pj_is_active =1", or "pj_is_active =1 AND pj_all = 1" when
                // _WithAll is set. It has no arguments, so the query needs no parameters.
                curLoder = new CursorLoader(
                        getActivity(),
                        PreferenceContentProvider.CONTENT_URI_PROJECT,
                        _PROJECT_PROJECTION,
                        new StringBuilder("pj_is_active =1")
                                .append((_WithAll)      ?   " AND pj_all = 1"
                                                        :   "")
                                .toString(),
                         null,
                         null);
                        
                break;
        
            default:
                break;
        }
        
        return curLoder;
    }

    @Override
    public void onLoadFinished(
            Loader<Cursor>  pLoader,
            Cursor          pData) {
        switch (pLoader.getId()) {
            case _LM_PROJECTS:
                if(_ProjectsAdapter != null)
                    _ProjectsAdapter.swapCursor(pData);
                    
                break;

            default:
                break;
        }
        
        // Initialization is marked complete after any finished load, whatever the loader id.
        _IsInitialized =true;
        
        // A request stored before the data arrived is replayed here. For example, onInit(…, 7, -1)
        // on an empty list finds nothing and calls nobody; after the load, _InitId 7 is searched
        // again and the activity is notified. Once a position has been stored, later replays
        // select by that position and read the id from the list again.
        if((_InitId > 0) || (_InitPosition >= 0))
            onInit(this, _InitId, _InitPosition);

        // Activities that implement OnInsitializationCompleted hear about every completed load,
        // including restarts triggered by setWithAll.
        if(getActivity() instanceof OnInsitializationCompleted)
            ((OnInsitializationCompleted)getActivity()).onInitializationCompleted(this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> pLoader) {
        switch (pLoader.getId()) {
            case _LM_PROJECTS:
                if(_ProjectsAdapter != null)
                    _ProjectsAdapter.swapCursor(null);
                    
                break;

            default:
                break;
        }

        // A reset also counts as initialized, so clicks are accepted even though the list is then
        // empty.
        _IsInitialized =true;
    }

    /* (non-Javadoc)
     * @see de.briberix.android.worktime.ui.interfaces.IDeactivatable#setEnabled(android.support.v4.app.Fragment, boolean)
     */
    @Override
    public void setEnabled(
            Fragment    pSender,
            boolean     pEnabled) {
        // Enabling or disabling affects only the list view; a null list is ignored.
        if(_ProjectList != null)
            _ProjectList.setEnabled(pEnabled);
    }

    /* (non-Javadoc)
     * @see de.briberix.android.worktime.ui.interfaces.IWithAll#setWithAll(boolean)
     */
    @Override
    public void setWithAll(boolean pWithAll) {
        // Changing the filter re-runs the query at once, so the list and any stored selection are
        // refreshed by onLoadFinished.
        _WithAll =pWithAll;
        getLoaderManager().restartLoader(_LM_PROJECTS, null, this);
    }

    /* (non-Javadoc)
     * @see de.briberix.android.worktime.ui.interfaces.InitInterfaces.OnProjectInit#onInit(android.support.v4.app.Fragment, long, int)
     */
    @Override
    public void onInit(
            Fragment            pSender,
            long                pId,
            int                 pPosition) {
        // The request is stored first so onLoadFinished can replay it if the list cannot apply it
        // yet.
        _InitId =pId;
        _InitPosition =pPosition;
        
        // A position of 0 or more takes priority over the id. The id is then read from the row at
        // that position, so a stale pId is replaced.
        if((_ProjectList != null) && (_ProjectsAdapter != null) && (pPosition >= 0)){
            _ProjectList.setSelection(pPosition);
            _InitId =_ProjectList.getItemIdAtPosition(pPosition);
        } else if ((_ProjectList != null) && (_ProjectsAdapter != null)){
            for (int i=0; i < _ProjectList.getCount(); i++) {
                if(_ProjectsAdapter.getItemId(i) == pId){
                    _ProjectList.setSelection(i);
                    _InitPosition =i;
                    break;
                }
            }
        }
        
        // The activity is notified through OnProjectSelected, only after a load has completed and
        // only when a row was selected (as the spinner does).
        if(_IsInitialized && (_InitPosition >= 0) && getActivity() instanceof SelectedInterfaces.OnProjectSelected)
            ((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(this, _InitId, _InitPosition);
    }
    
    /* (non-Javadoc)
     * @see de.briberix.android.worktime.ui.interfaces.InitInterfaces.OnProjectInit#onInit(android.support.v4.app.Fragment, long[], int[])
     */
    @Override
    public void onInit(
            Fragment            pSender,
            long[]              pId,
            int[]               pPosition) {
        // Selecting several projects at once is not supported; this overload always throws.
        throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));        
    }
}
