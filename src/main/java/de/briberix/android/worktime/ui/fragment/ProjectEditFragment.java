package de.briberix.android.worktime.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.ProjectTable;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;

/**
 * @class ProjectEditFragment Fragment zum Anlegen und Editieren von vorgangen.
 */
public class ProjectEditFragment extends SherlockFragment   implements  LoaderManager.LoaderCallbacks<Cursor>,
                                                                        OnKeyDown{

    /** Identifiziert den LoaderManager zum auswählen des anzuziegenden Objektes. */
    private final int _LM_SELECT                                =1;
    
    /** Identifiziert den LoaderManager zum auswählen des anfänglichen Objektes. */
    private final int _LM_SELECT_INIT                           =2;
    
    /** Die ID des Vorganges, der editiert/angelegt werden soll. */
    private long _ID                                            =-1L;
    
    /** Das Feld zum bearbeiten des Namens des Vorganges. */
    private EditText _Name                                      =null;
    
    /** Der aus der Datenbank geladene Startname. */
    private String _InitName                                    ="";

    /** Das Feld zum bearbeiten des Kommentares des Vorganges. */
    private EditText _Comment                                   =null;
    
    /** Der aus der Datenbank geladene Startkommentar. */
    private String _InitComment                                 ="";

    /** Das Feld zum bearbeiten der Adresse vom Vorgang. */
    private EditText _Address                                   =null;
    
    /** Die aus der Datenbank geladene Startadresse. */
    private String _InitAddress                                 ="";
    
    /** Das Feld/Button zum Ändern der Aktiv-Eigenschaft vom Vorgang. */
    private CheckBox _Active                                    =null;
    
    /** Der aus der Datenbank geladene Aktiv-Status. */
    private boolean _InitActive                                 =true;
    
    /** Ein leerer Text-String als Ersatz für NULL, damit es nicht immer anders behandelt werden muß. */
    private final String _Empty                                 ="";

    /** Contener für alle vorgenommenen Änderungen am Vorgang, die später gespeichert werden müssen. */
    private ContentValues _Changes                              =null;

    /**
     * Reads the project id from the hosting activity's intent. If there are no extras or no "id"
     * key, _ID stays -1, which onKeyDown treats as a new project to insert.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if(getActivity().getIntent().getExtras() != null){
            Bundle extra =getActivity().getIntent().getExtras();
            if(extra.containsKey("id"))
                _ID =extra.getLong("id");
        }
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        _Name       =(EditText)getView().findViewById(R.id.proj_name);
        _Comment    =(EditText)getView().findViewById(R.id.proj_comment);
        _Address    =(EditText)getView().findViewById(R.id.proj_address);
        _Active     =(CheckBox)getView().findViewById(R.id.proj_active);
        
        // State is restored only when the name key is present. The keys are the view ids as
        // strings and must match the ones written in onSaveInstanceState.
        if((savedInstanceState != null) &&
           (savedInstanceState.containsKey(String.valueOf(_Name.getId())))){ //Instanz aus Cache wiederherstellen.
            
                _Name.setText(savedInstanceState.getString(String.valueOf(_Name.getId())));
                
                _Comment.setText(savedInstanceState.getString(String.valueOf(_Comment.getId())));
                
                _Address.setText(savedInstanceState.getString(String.valueOf(_Address.getId())));
                
                _Active.setChecked(savedInstanceState.getBoolean(String.valueOf(_Active.getId())));

            // The project with id 1 keeps name and comment locked, the same rule initFields
            // applies from the loaded row.
            setEditable(_ID != 1L);

            // The fields already hold the user's restored edits, so this loader only reloads the
            // initial values that hasChanges compares against. It does not overwrite the shown
            // text.
            getLoaderManager().initLoader(_LM_SELECT_INIT, null, this);
        }

        // Loads the row into the fields only for an existing project whose name field is still
        // empty. If a restored name is empty, this loader also runs and replaces the restored
        // field values.
        if((_ID > 0) && (TextUtils.isEmpty(_Name.getText())))
            getLoaderManager().initLoader(_LM_SELECT, null, this);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_project_edit, container, false);
    }

    
    
    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Each key is the string form of the view id, read back under the same key in
        // onActivityCreated.
        super.onSaveInstanceState(outState);
        
        outState.putString(String.valueOf(_Name.getId()), _Name.getText().toString());
        
        outState.putString(String.valueOf(_Comment.getId()), _Comment.getText().toString());
        
        outState.putString(String.valueOf(_Address.getId()), _Address.getText().toString());
        
        outState.putBoolean(String.valueOf(_Active.getId()), _Active.isChecked());
    }





    /* (non-Javadoc)
     * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
     */
    @Override
    public Loader<Cursor> onCreateLoader(int pLoaderId, Bundle pExtras) {
        // Both loader ids run the same query for the row with _ID. Only onLoadFinished treats them
        // differently. Unknown ids yield null.
        CursorLoader returnValue =null;
        
        switch (pLoaderId) {
            case _LM_SELECT:
            case _LM_SELECT_INIT:

                returnValue =new CursorLoader(  getActivity(),
                                                PreferenceContentProvider.CONTENT_URI_PROJECT,
                                                ProjectTable.COLUMN_ALL,
                                                "_id =?",
                                                new String[]{String.valueOf(_ID)},
                                                null);
                break;
                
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
        // _LM_SELECT fills the visible fields as well, while _LM_SELECT_INIT sets only the _Init
        // values used for change detection.
        switch (pLoader.getId()) {
            case _LM_SELECT:
                if(pData != null)
                    initFields(pData, false);
                    
                break;
        
            case _LM_SELECT_INIT:
                if(pData != null)
                    initFields(pData, true);
                    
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
    }
    
    /**
     * Setzt den Editierstatus der Felder.
     * @param pIsUserDefinied ist der Vorgang benutzerdefiniert, sind die
     *                        Felder bearbeitbar.
     *                        <br /><b>true</b> = Felder bearbeitbar
     *                        <br /><b>false</b> = Felder nicht bearbeitbar.
     */
    private void setEditable(boolean pIsUserDefinied) {
        // Only name and comment are locked. Address and the active checkbox stay editable for
        // every project.
        _Name.setEnabled(pIsUserDefinied);
        
        _Comment.setEnabled(pIsUserDefinied);
    }
    
    /**
     * Setzt die Ausgangswerte der Felder in den Klassenfeldern. 
     * @param pData Der Cursormit den Daten.
     * @param pOnlyInitFields sollen nur die Startwerte gesetzt werden.
     *                        Ansonsten werden die angezeigten Fedler auch mit den
     *                        Ausgangsdaten gefüllt.
     */
    private void initFields(Cursor pData, boolean pOnlyInitFields) {
        // An empty cursor leaves the initial values ("" and true) and the editable state
        // unchanged.
        if(pData.moveToFirst()){
            // Name and comment go through TextHelper.getTranslatedValue and the address does not.
            // hasChanges compares against these processed values, so a name shown unchanged counts
            // as unchanged.
            _InitName =TextHelper.getTranslatedValue(
                            getActivity(), 
                            pData.getString(pData.getColumnIndex("pj_name")));

            // A NULL comment becomes "" so the equals comparison in hasChanges treats an untouched
            // empty field as unchanged.
            if(pData.isNull(pData.getColumnIndex("pj_comment")))
                _InitComment ="";
            else
                _InitComment =TextHelper.getTranslatedValue(
                                getActivity(), 
                                pData.getString(pData.getColumnIndex("pj_comment")));

            if(pData.isNull(pData.getColumnIndex("pj_address")))
                _InitAddress = _Empty;
            else
                _InitAddress = pData.getString(pData.getColumnIndex("pj_address"));
                
            // Any nonzero stored value counts as active.
            _InitActive=  pData.getShort(pData.getColumnIndex("pj_is_active")) != 0;
                
            if (!pOnlyInitFields) {
                _Name.setText(_InitName);
                _Comment.setText(_InitComment);
                _Address.setText(_InitAddress);
                _Active.setChecked(_InitActive);
            }
            
            // Editability follows the loaded row's own _id, and only id 1 is locked.
            if(pData.getLong(pData.getColumnIndex("_id")) == 1L)
                setEditable(false);
            else
                setEditable(true);
        }
    }
    
    /**
     * Prüft ob sich etwas an den Daten geändert hat und falls, speichert
     * die Änderungen in _Changes.
     * @return wurden Änderungen gefunden.
     */
    private boolean hasChanges() {        
        // Rebuilt on every call, so it holds only the columns that differ from the initial values
        // at that moment. For example, a changed name and a toggled checkbox give two entries:
        // pj_name as text and pj_is_active as a Boolean.
        _Changes =new ContentValues();
        if(!_InitName.equals(_Name.getText().toString()))
            _Changes.put("pj_name",_Name.getText().toString());
        
        if(!_InitComment.equals(_Comment.getText().toString()))
            _Changes.put("pj_comment",_Comment.getText().toString());

        if(!_InitAddress.equals(_Address.getText().toString()))
            _Changes.put("pj_address",_Address.getText().toString());

        if(_InitActive != _Active.isChecked())
            _Changes.put("pj_is_active", _Active.isChecked());
        
        // Always non-null here. The result is true only if at least one column differs.
        return (_Changes != null) && (_Changes.size() > 0);
    }

    /* (non-Javadoc)
     * @see de.briberix.android.worktime.ui.interfaces.OnKeyDown#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled. Without changes it returns false, so default back handling
        // runs and nothing is saved.
        boolean returnValue =false;
        
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if(hasChanges()){
                // An id of 0 or less means no row exists yet. The insert then contains only the
                // columns that differ from the initial empty values.
                if(_ID <= 0)
                    getActivity().getContentResolver().insert(
                        PreferenceContentProvider.CONTENT_URI_PROJECT,
                        _Changes);
                else
                    getActivity().getContentResolver().update(
                        PreferenceContentProvider.CONTENT_URI_PROJECT,
                        _Changes,
                        "_id =?",
                        new String[]{String.valueOf(_ID)});
                
                // Finishing and returning true consumes the key, so the back press is not handled
                // a second time.
                getActivity().finish();
                returnValue=true;
            }
        }
        
        return returnValue;
    }
}
