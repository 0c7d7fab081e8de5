package de.briberix.android.worktime.ui.fragment;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.TimeTypeTable;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;

import java.text.DecimalFormat;
import java.text.ParseException;

/**
 * Fragment for editing userdefined time types.
 */
public class TimeTypeEditFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnKeyDown, ChangedInterfaces.OnProjectChanged, OnInsitializationCompleted{

	/** Loader id for selecting time type into the form */
	private final int _LM_SELECT = 1;
	
	/** Loader id for loading init values of time type only */
	private final int _LM_SELECT_INIT = 2;

	/** TimeType ID */
	private long _ID = -1L; 
	
	/** Name of the (User defined) TimeType */
	private EditText _Name = null;
	
	/** Init name of TimeType */
	private String _InitName = "";
	
	/** Optional information about time type */
	private EditText _Comment = null;

	/** Init Comment of TimeType */
	private String _InitComment = "";
	
	/** Faktor of TimeType with default value (0.0). */
	private EditText _Factor = null;
	
	/** Init Faktor of TimeType */
	private double _InitFactor = 0.0;
	
	/** Indicates if time type is used measure overtime */
	private CheckBox _IsOvertime = null;
	
	/** Init IsOvertime of TimeType */
	private boolean _InitIsOvertime = false;
	
	/** Indicate TimeType active (selectable) */
	private CheckBox _Active = null;
	
	/** Init Active of TimeType */
	private boolean _InitActive = true; 
	
	/** Inicator is TimeType foreing on Project or cross Project */
	private CheckBox _WithProject = null;
	
	/** Fragment for select Project */
	private SherlockFragment _Project = null;
	
	/** Init ProjectID of TimeType */
	private long _InitProjectID = ISelected.NONE_SELECTED;
	
	/** ProjectID of TimeTtype */
	private long _ProjectID = _InitProjectID;
	
	/** Constant value for empty field */
	private final String _Empty = "";
	
	/** Holds the update values */
	private ContentValues _Changes = new ContentValues();

	/** default formater of decimal value */
	private DecimalFormat _DecF = new DecimalFormat("0.00");
	
	/** Indicates is user restore a save state or select a time type */
	private boolean _ReStart = false;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);		
		// find the Id in intent when fragment was called via intent
		
		if(this.getActivity().getIntent().getExtras() != null)
		{
			Bundle extra = this.getActivity().getIntent().getExtras();
			// Only an id passed in the starting intent selects an existing time type.
			if(extra.containsKey("id"))
				_ID = extra.getLong("id");			
		}
		
	}// onCreate
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// store some views to private fields
		_Name = (EditText)this.getView().findViewById(R.id.time_type_name);
		_Comment = (EditText)this.getView().findViewById(R.id.time_type_comment);
		_Factor = (EditText)this.getView().findViewById(R.id.time_type_factor);
		_IsOvertime = (CheckBox)this.getView().findViewById(R.id.time_type_overtime);
		_Active = (CheckBox)this.getView().findViewById(R.id.time_type_active);
		_WithProject = (CheckBox)this.getView().findViewById(R.id.time_type_project);
		// The project selector is another fragment. It must implement IDeactivatable and
		// InitInterfaces.OnProjectInit, because it is cast to both.
		_Project = (SherlockFragment)this.getFragmentManager().findFragmentById(R.id.frag_project_select);
		// set event handler
		_WithProject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {			
			// The project selector is usable only while the time type is bound to a project.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((IDeactivatable)_Project).setEnabled(TimeTypeEditFragment.this, isChecked);					
			}
		});
		
		// restore fields
		if(savedInstanceState != null && savedInstanceState.containsKey(String.valueOf(_Name.getId())))
		{
			_Name.setText(savedInstanceState.getString(String.valueOf(_Name.getId())));
			_Comment.setText(savedInstanceState.getString(String.valueOf(_Comment.getId())));
			_Factor.setText(savedInstanceState.getString(String.valueOf(_Factor.getId())));
			_IsOvertime.setChecked(savedInstanceState.getBoolean(String.valueOf(_IsOvertime.getId())));
			_Active.setChecked(savedInstanceState.getBoolean(String.valueOf(_Active.getId())));
			_WithProject.setChecked(savedInstanceState.getBoolean(String.valueOf(_WithProject.getId())));
			((InitInterfaces.OnProjectInit)_Project).onInit(this, savedInstanceState.getLong(String.valueOf(_Project.getId())), -1);
			// After a restore only time type 1 is made read-only here. initFields later applies
			// the rule for ids 1 to 5.
			this.setEditable(_ID != 1);
			_ReStart = true;
		}
		// load existing time type from database if no name was restored
		if(_ID > 0 && TextHelper.isNullWhiteSpaceOrEmpty(_Name.getText().toString()))
			_ReStart = false;
	}	
	
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.frag_time_type_edit, container, false);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Save changes in EditTextFields to avoid loss if activity was aborted
		super.onSaveInstanceState(outState);
		
		outState.putString(String.valueOf(_Name.getId()), _Name.getText().toString());
		outState.putString(String.valueOf(_Comment.getId()), _Comment.getText().toString());
		outState.putString(String.valueOf(_Factor.getId()), _Factor.getText().toString());
		outState.putBoolean(String.valueOf(_IsOvertime.getId()), _IsOvertime.isChecked());
		outState.putBoolean(String.valueOf(_Active.getId()), _Active.isChecked());
		outState.putBoolean(String.valueOf(_WithProject.getId()), _WithProject.isChecked());
		// -200 is stored when no project is assigned.
		outState.putLong(String.valueOf(_Project.getId()), _ProjectID);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader returnValue = null;
		switch(id)
		{
			case _LM_SELECT:
			case _LM_SELECT_INIT:
				// Both loaders run the same query. They differ only in whether initFields copies
				// the values into the form.
				returnValue = new CursorLoader(this.getActivity(), 
						PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
						TimeTypeTable.COLUMN_ALL, 
						"_id =?", 
						new String[] {String.valueOf(_ID)}, 
						null);
				break;
			default:
				break;
		}
		return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch(loader.getId())
		{
			// Only the initial values are read for comparison, so that restored edits in the form
			// are kept.
			case _LM_SELECT:
			{
				if(data != null)
					this.initFields(data, false);
			}
			break;
			case _LM_SELECT_INIT:
			{
				if(data != null)
					this.initFields(data, true);
			}
			break;
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// nothing too do ;-)			
	}

	/**
	 * Set read over given values for user defined time types.
	 * @param enableSelect indicate if user can edit value.
	 */
	private void setEditable(boolean enableSelect){
		_Name.setEnabled(enableSelect);
		_Comment.setEnabled(enableSelect);
		_Factor.setEnabled(enableSelect);
		_IsOvertime.setEnabled(enableSelect);
		_WithProject.setEnabled(enableSelect);		
		((IDeactivatable)_Project).setEnabled(this, enableSelect);
	}
	
	/**
	 *  Bind data to from.
	 * @param data Cursor with TimeTyp data.
	 * @param onlyInitFields indicatet is fields only init of should data copied to form 
	 */
	private void initFields(Cursor data, boolean onlyInitFields)
	{
		if(data.moveToFirst())
		{			
			_InitName = TextHelper.getTranslatedValue(getActivity(), data.getString(data.getColumnIndex("tt_name")));
			if(data.isNull(data.getColumnIndex("tt_comment")))
				_InitComment = _Empty;
			else 
				_InitComment = TextHelper.getTranslatedValue(getActivity(), data.getString(data.getColumnIndex("tt_comment")));
			_InitFactor = data.getDouble(data.getColumnIndex("tt_factor"));
			_InitIsOvertime = data.getShort(data.getColumnIndex("tt_is_overtime"))  != 0;
			_InitActive = data.getShort(data.getColumnIndex("tt_is_active")) != 0;
			// -200 marks "no project". hasChanges compares against this value.
			_InitProjectID =  data.isNull(data.getColumnIndex("pj_id") )? ISelected.NONE_SELECTED : data.getLong(data.getColumnIndex("pj_id"));
			//Basic TimeTypes are read over only
			if(_ID != 1 && _ID != 2 && _ID != 3 && _ID != 4 && _ID != 5)
				this.setEditable(true);			
			else
				this.setEditable(false);
				
			// bind fields to form controlls
			if(!onlyInitFields)
			{
				_Name.setText(_InitName);
				_Comment.setText(_InitComment);
				_Factor.setText(_DecF.format(_InitFactor));
				_IsOvertime.setChecked(_InitIsOvertime);
				_Active.setChecked(_InitActive);
				_ProjectID = _InitProjectID;
				// Only positive ids count as an assigned project.
				_WithProject.setChecked(_InitProjectID > 0);
				// select the assigned project
				if(_InitProjectID > 0)
					((InitInterfaces.OnProjectInit)_Project).onInit(this,  _ProjectID, -1);				
			}
		}		
	}
	
	/**
	 * Check if any fields changed in view.
	 * @return true if values changed otherwise false.
	 */
	private boolean hasChanges()
	{
		// _Changes is rebuilt on every call and holds only the columns that differ from their
		// initial values. onKeyDown writes exactly these.
		_Changes.clear();
		
		// check name
		if(!_InitName.equals(_Name.getText().toString()))
			_Changes.put("tt_name", _Name.getText().toString());
		
		// check comment
		if(!_InitComment.equals(_Comment.getText().toString()))
			_Changes.put("tt_comment", _Comment.getText().toString());
		
		// check factor
		if(!_DecF.format(_InitFactor).equals(_Factor.getText().toString()))
		{
			Number factor = 0.0;
			if(!TextHelper.isNullWhiteSpaceOrEmpty(_Factor.getText().toString()))
			{
				try{
					factor = _DecF.parse(_Factor.getText().toString());
				}catch(ParseException ex){
					factor = 0.0;
				}
			}
			_Changes.put("tt_factor", factor.doubleValue());
		}
		
		// check is overtime
		if(_InitIsOvertime != _IsOvertime.isChecked())
			_Changes.put("tt_is_overtime", _IsOvertime.isChecked());
		
		// check active
		if(_InitActive != _Active.isChecked())
			_Changes.put("tt_is_active", _Active.isChecked());
		
		// check project relation
		if((_WithProject.isChecked() || _InitProjectID != ISelected.NONE_SELECTED))
		{
			if(!_WithProject.isChecked() && _InitProjectID != ISelected.NONE_SELECTED)
				_Changes.putNull("pj_id");
			else if (_InitProjectID != _ProjectID)
				_Changes.put("pj_id", _ProjectID);
		}
				
		return _Changes != null && _Changes.size() > 0;
	}
	
	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.OnKeyDown#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean returnValue = true;
		// The back key persists changes and closes the activity, returning true to consume the
		// key. Without changes it returns false, so normal back handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.hasChanges())
        {
        	
        	// A new type is inserted with only the changed columns. Fields left at their defaults
        	// (empty text, factor 0.00, a ticked active box, other boxes unchecked) are not written.
        	if(_ID <= 0)
        	{
	        	getActivity().getContentResolver().insert(
	        			PreferenceContentProvider.CONTENT_URI_TIME_TYPE,
	        			_Changes);
	        }
        	else
        	{
	            getActivity().getContentResolver().update(
	            		PreferenceContentProvider.CONTENT_URI_TIME_TYPE, 
	            		_Changes, 
	            		"_id =?",
	            		new String[] {String.valueOf(_ID)});
        	}
        	getActivity().finish();	      
        }
		else{
			returnValue = false;
		}
		return returnValue;
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnProjectChanged#onChanged(android.support.v4.app.Fragment, long, int)
	 */
	@Override
	public void onChanged(Fragment sender, long id, int position) {
		// The selection is only kept here. It is stored when the back key is pressed.
		_ProjectID = id;							
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnProjectChanged#onChanged(android.support.v4.app.Fragment, long[], int[])
	 */
	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(getActivity().getString(R.string.ex_unsupported_operation));		
	}

	/* (non-Javadoc)
	 * @see de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted#onInitializationCompleted(android.support.v4.app.Fragment)
	 */
	@Override
	public void onInitializationCompleted(Fragment sender) {
		throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));		
		
	}

	/**
	 * The project selector is first disabled, then state is loaded. A restored form loads only
	 * initial values, an existing type loads fully, and a new type checks the project box, which
	 * through its listener enables the selector again.
	 */
	@Override
	public void init(Fragment sender) {
		// disable project fragment
		((IDeactivatable)_Project).setEnabled(this, false);
		// initialize data by id
		if(_ReStart)
			// restore page from saved statue
			getLoaderManager().restartLoader(_LM_SELECT_INIT, null, this);
		else if(_ID > 0)
			// get selected time type 
			getLoaderManager().restartLoader(_LM_SELECT, null, this);
		else
			//initialize editor for new time type
			_WithProject.setChecked(true);
	}
}
