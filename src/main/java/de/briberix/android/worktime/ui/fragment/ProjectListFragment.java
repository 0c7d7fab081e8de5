/*
 * Shows every project from the project content URI as a list, loaded in the background by a
 * CursorLoader and bound through an AdvancedCursorAdapter to three row views (name, comment,
 * active check). onActivityCreated builds the adapter without a cursor, shows the progress bar and
 * starts the loader. onLoadFinished hands the cursor to the adapter and switches between the list
 * and the no-data view, updating the entry count. Row taps, the edit context item and the
 * new-project button pass a project id to the activity, but only if it implements
 * OnProjectSelected. The delete context item removes the row through the content resolver itself.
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
 * Klasse für das Fragment zur Anzeige der Vorgänge/Projekte.
 */
public class ProjectListFragment extends SherlockListFragment   implements  LoaderManager.LoaderCallbacks<Cursor>{

    /** LoaderManager zum Nachladen der Daten. */
    private static final int                    _LM_PROJECT_LOAD            =1;
    
    /** Liste mit den anzuziegenden Spalten und den entsprechenden Display-Formattierungen.
      * Die Namen der Spalten entsprechen den Spaltennamen der Tabelle nach dem mappen durch
      * verwendung der übersetzungsliste. */
    private static final ColumnFormatTranslationList _AdapterColumnList      
                                                                            =new ColumnFormatTranslationList();

    /** Liste mit den Spalten, die vom SQL-Select zu lesen sind. */
    private static final String[]               _SelectColumnList;  

    /** Zuordnungsliste für die Spalten und die Anzeigeelemente. */    
    private static final int[]                  _ColumnViews;   

    /** Das ListView des Fragmentes, um direkt auf das ContextMenu zugreifen zu
     *  können. */
    private ListView                            _List                       =null;
    
    /** Statische Ansicht, falls in der Liste keine Daten enthalten sind. */
    private TextView                            _NoDataView                 =null;
    
    /** Statische Ansicht, die angezeigt wird, wenn die Daten im Hintergrund geladen werden. */
    private ProgressBar                         _OnLoading                  =null;

    /** Anzeige der Anzahl der Einträge. */
    private TextView                            _EntryCount                 =null;
    
    /** Der Projekt-Adapter. */
    private AdvancedCursorAdapter               _ProjectAdapter             =null;

   
    /**
     * Statische Generierung der Übersetzungsliste, der Spaltennamen und
     * der Spaltenzuordnungen.
     */
    static{
        // The entries of _AdapterColumnList pair up by position with _ColumnViews, so pj_name goes
        // to text_1x1, pj_comment to text_2x1 and pj_is_active to text_3x1_check. Adding, removing
        // or reordering an entry needs the same change in _ColumnViews.
        _AdapterColumnList.add(
            new ColumnFormatTranslationEntry(
                    "pj_name",
                    FormatTypeEnum.None,
                    true));
        
        _AdapterColumnList.add(new ColumnFormatTranslationEntry(
            "pj_comment",
            FormatTypeEnum.None,
            true));

        // The active flag uses the Bool format, so the third view shows it through a check view
        // rather than as raw text.
        _AdapterColumnList.add(new ColumnFormatTranslationEntry(
                "pj_is_active",
                FormatTypeEnum.Bool,
                false));

        // _id is selected in addition to the three displayed columns. The adapter's row ids come
        // from it, and onListItemClick and onContextItemSelected pass those ids on.
        _SelectColumnList = new String[] {
            "_id",
            "pj_name",
            "pj_comment",
            "pj_is_active" };

        // There are three views for the three adapter columns, in the same order as
        // _AdapterColumnList.
        _ColumnViews = new int[] {
                R.id.text_1x1,
                R.id.text_2x1,
                R.id.text_3x1_check};
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list is found by android.R.id.list, which is the id a list fragment needs in its own
        // layout for setListAdapter to work.
        _List           =(ListView)getView().findViewById(android.R.id.list);
        _NoDataView     =(TextView)getView().findViewById(R.id.no_data);
        _OnLoading      =(ProgressBar)getView().findViewById(R.id.loading_data);
        _EntryCount     =(TextView)getView().findViewById(R.id.lbl_count_value);

        //Adapter stellt die Projektliste mit Name, Kommentar und
        //Aktiv-Status bereit.
        _ProjectAdapter =new AdvancedCursorAdapter( getActivity(),
                                                    R.layout.list_row_2x1x1check,
                                                    null,
                                                    _AdapterColumnList,
                                                    _ColumnViews, 0);
        
        // The starting state shows only the progress bar; onLoadFinished or onLoaderReset later
        // decides between the list and the no-data view.
        setListAdapter(_ProjectAdapter);
        _List.setVisibility(View.GONE);
        _OnLoading.setVisibility(View.VISIBLE);
        _NoDataView.setVisibility(View.GONE);

        //Starten des LoaderManagers zum nachladen der Projektdaten.
        getLoaderManager().initLoader(_LM_PROJECT_LOAD, null, this);
        
        // The new button passes id -1L and position -1, so the activity receives an id that
        // matches no stored project.
        Button cmdNewProject =(Button)getView().findViewById(R.id.cmd_new_project);
        cmdNewProject.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View pView) {
                // If the activity does not implement OnProjectSelected, the click does nothing.
                if(getActivity() instanceof SelectedInterfaces.OnProjectSelected)
                    ((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(
                        ProjectListFragment.this,
                        -1L,
                        -1);
            }
        });
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStart()
     */
    @Override
    public void onStart() {
        // The context menu is registered in onStart and removed in onStop, so it only exists while
        // the fragment is visible. Both calls look the list up through the activity's views.
        registerForContextMenu(getActivity().findViewById(android.R.id.list));
        super.onStart();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onStop()
     */
    @Override
    public void onStop() {
        unregisterForContextMenu(getActivity().findViewById(android.R.id.list));
        super.onStop();
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(
            LayoutInflater  inflater, 
            ViewGroup       container,
            Bundle          savedInstanceState) {
        return inflater.inflate(R.layout.frag_project_list, container, false);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
     */
    @Override
    public void onCreateContextMenu(
            ContextMenu                     menu,
            View                            v,
            ContextMenu.ContextMenuInfo     menuInfo) {
        // Only a long press on the project list inflates the edit/delete menu. Menus for other
        // views are left to the base class.
        if(v.getId()==android.R.id.list) //Nur auf die ListView (Projektliste) reagieren.
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete, menu);

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onContextItemSelected(android.view.MenuItem)
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast relies on the menu coming from the registered list, an AdapterView; info.id is
        // then the _id of the pressed row.
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId()) {
            // Edit passes the row id with position -1, so the activity gets an existing id but no
            // list position.
            case R.id.mnu_edit:
                if(getActivity() instanceof SelectedInterfaces.OnProjectSelected)
                    ((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(
                        ProjectListFragment.this,
                        info.id,
                        -1);
                
                break;
                
            case R.id.mnu_delete:
                // The project is deleted straight away, with no confirmation, using the same "_id
                // =?" form that the edit fragment uses for its update.
                getActivity().getContentResolver().delete(
                    PreferenceContentProvider.CONTENT_URI_PROJECT,
                    "_id =?",
                    new String[]{String.valueOf(info.id)});

                break;
        }

        // Both handled items still return whatever the base class returns.
        return super.onContextItemSelected(item);
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if(getActivity() instanceof SelectedInterfaces.OnProjectSelected){
            ((SelectedInterfaces.OnProjectSelected)getActivity()).onSelected(this, id, -1);
        }

        super.onListItemClick(l, v, position, id);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int pLoaderId, Bundle pExtras) {
        CursorLoader returnValue =null;
        
        switch (pLoaderId) {
            case _LM_PROJECT_LOAD:                
                // Rows are sorted by the active flag first and then by name. With the flag stored
                // as 0/1 (the selector fragment filters on pj_is_active =1), inactive projects
                // come before active ones, and each group is ordered alphabetically.
                String sortOrder = "pj_is_active ASC,pj_name ASC";

                // With no selection and no arguments, the query returns all projects, active or
                // not.
                returnValue = new CursorLoader( 
                        getActivity(),
                        PreferenceContentProvider.CONTENT_URI_PROJECT, 
                        _SelectColumnList, 
                        null, 
                        null,
                        sortOrder);               
                
                break;

            // Any other loader id gets null, so only _LM_PROJECT_LOAD may be started on this
            // fragment.
            default:
                break;
        }
        
        
        return returnValue;
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
     */
    @Override
    public void onLoadFinished(Loader<Cursor> pLoader, Cursor pData) {
        switch (pLoader.getId()) {
            case _LM_PROJECT_LOAD:
                // swapCursor is used because the loader owns the cursor and closes the old one
                // itself.
                if(_ProjectAdapter != null)
                    _ProjectAdapter.swapCursor(pData);
                
                // A non-null cursor with rows shows the list and its count; for example, 5 rows
                // give the label "5". A null or empty cursor shows the no-data view and "0".
                if((pData != null) && (pData.getCount()>0)){
                    _List.setVisibility(View.VISIBLE);
                    _OnLoading.setVisibility(View.GONE);
                    _NoDataView.setVisibility(View.GONE);
                    _EntryCount.setText(String.valueOf(pData.getCount()));
                } else {
                    _List.setVisibility(View.GONE);
                    _OnLoading.setVisibility(View.GONE);
                    _NoDataView.setVisibility(View.VISIBLE);
                    _EntryCount.setText("0");
                }

                break;
                
            default:
                break;
        }
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
     */
    @Override
    public void onLoaderReset(Loader<Cursor> pLoader) {
        // On reset the adapter drops its cursor before the loader closes it, and the view falls
        // back to the no-data state with count "0".
        switch (pLoader.getId()) {
            case _LM_PROJECT_LOAD:
                if(_ProjectAdapter != null)
                    _ProjectAdapter.swapCursor(null);
                
                _List.setVisibility(View.GONE);
                _OnLoading.setVisibility(View.GONE);
                _NoDataView.setVisibility(View.VISIBLE);
                _EntryCount.setText("0");

                break;
                
            default:
                break;
        }        
    }
}
