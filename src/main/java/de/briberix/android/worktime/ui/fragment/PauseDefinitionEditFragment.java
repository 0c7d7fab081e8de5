/*
 * Edits one pause graduation row. The row id comes from the "id" extra of the hosting activity's
 * intent. A CursorLoader reads that row into the _Init* baseline fields and, on a fresh start,
 * also into the time fields, checkboxes and project selector fragment. Project choices arrive
 * through onChanged and are stored in _ProjectId. On the back key, hasChanges compares the widgets
 * with the baseline and collects the differences in _Changes, which are inserted as a new row when
 * _ID is 0 or below and otherwise updated by _id. After a state restore the widgets come from the
 * saved bundle and the loader refills only the baseline, so unsaved edits survive.
 */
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

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TimeEditText;
import de.briberix.android.worktime.contentprovider.PreferenceContentProvider;
import de.briberix.android.worktime.db.PauseGraduationTable;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.OnKeyDown;

public class PauseDefinitionEditFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>, OnKeyDown, ChangedInterfaces.OnProjectChanged, OnInsitializationCompleted
{

	// Konstanten für LoaderManager
	private final int _LM_SELECT 		 	= 1;
	/**
	 * Both loaders run the same query by _id. This one is used after a state restore and only
	 * refreshes the baseline in initFields, leaving the restored widgets as they are.
	 */
	private final int _LM_SELECT_INIT 		= 2;
	
	// Hält die ID des Eintrages in der Datenbank, wenn vorhanden.
	private long _ID						= -1;

	private TimeEditText _Start				= null;
	/**
	 * The _Init fields are the baseline that hasChanges compares against. A new entry keeps these
	 * defaults; a loaded row replaces them in initFields.
	 */
	private int		 _InitStart				= 0;
	
	private TimeEditText _End				= null;
	/**
	 * With -1 as the end baseline, an end time of 0 on a new entry still differs from it and is
	 * written.
	 */
	private int		 _InitEnd 				= -1;
	
	private TimeEditText _Duration			= null;
	private int _InitDuration				= 0;
	
	private CheckBox _WithProject			= null;
	/**
	 * Looked up by id in the fragment manager and driven through the IDeactivatable and
	 * InitInterfaces.OnProjectInit casts, so the fragment at frag_project_select must implement
	 * both.
	 */
	private SherlockFragment _Project		= null;
	private long _InitProjectId				= ISelected.NONE_SELECTED;
	/**
	 * The current project choice. It is written only by onChanged(Fragment, long, int) and saved
	 * in onSaveInstanceState; _InitProjectId holds the loaded value it is compared with.
	 */
	private long _ProjectId					= ISelected.NONE_SELECTED;
	
	private CheckBox _Active				= null;
	private boolean _InitActive				= true;
	
	// Flag um festzuegen, ob die Datenbank erneut initialisiert werden muss
	// oder nicht
	private boolean _ReStart				= false;
	
	/**
	 * Rebuilt by hasChanges and then read by onKeyDown as the values to insert or update.
	 */
	private ContentValues _Changes			= null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Abfragen der uebergebenen Parameter..
		if (this.getActivity().getIntent().getExtras() != null) {
			Bundle extra = this.getActivity().getIntent().getExtras();
			if (extra.containsKey("id")) {
				// Without an "id" extra, _ID stays -1, which onKeyDown treats as a row not yet
				// stored.
				this._ID		= extra.getLong("id");
			}
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Initialize views
		this._Start				= (TimeEditText)this.getView().findViewById(R.id.pg_start);
		this._End				= (TimeEditText)this.getView().findViewById(R.id.pg_end);
		this._Duration			= (TimeEditText)this.getView().findViewById(R.id.pg_duration);
		
		this._WithProject		= (CheckBox)this.getView().findViewById(R.id.pg_project);
		this._Project			= (SherlockFragment)this.getFragmentManager().findFragmentById(R.id.frag_project_select);
		
		this._Active			= (CheckBox)this.getView().findViewById(R.id.pg_active);
		
		// Keeps the project selector enabled only while this checkbox is ticked.
		this._WithProject.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				((IDeactivatable)PauseDefinitionEditFragment.this._Project).setEnabled(PauseDefinitionEditFragment.this, isChecked);
			}
		});
		
		
		// The plain Start-view key is written only by onSaveInstanceState, so its presence marks a
		// restored instance. Each widget then gets back its saved "_value", and the project
		// fragment is re-initialised with the saved _ProjectId.
		if (savedInstanceState != null && savedInstanceState.containsKey(String.valueOf(this._Start.getId()))) {
			this._Start.setTime(savedInstanceState.getInt(String.valueOf(this._Start.getId())+"_value", 0));
			this._End.setTime(savedInstanceState.getInt(String.valueOf(this._End.getId())+"_value", 0));
			this._Duration.setTime(savedInstanceState.getInt(String.valueOf(this._Duration.getId())+"_value", 0));
			this._Active.setChecked(savedInstanceState.getBoolean(String.valueOf(this._Active.getId())));
			
			this._WithProject.setChecked(savedInstanceState.getBoolean(String.valueOf(this._WithProject.getId())));
			
			((InitInterfaces.OnProjectInit)this._Project).onInit(this, savedInstanceState.getLong(String.valueOf(this._Project.getId())), -1); 
			
			// Makes init pick the baseline-only loader, so the stored row cannot overwrite the
			// restored edits. For a new entry (_ID -1) that query finds no row, and the defaults
			// remain the baseline.
			this._ReStart	= true;
			
		} else if (this._ID > 0) {
			this._ReStart = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.frag_pause_def_edit, container, false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Start
		outState.putString(String.valueOf(this._Start.getId()), this._Start.getText().toString());
		// Each time view is saved twice under its view id: the text under the plain key, which
		// serves as the restore marker, and the numeric time under "_value", which is what
		// onActivityCreated reads back.
		outState.putInt(String.valueOf(this._Start.getId())+"_value", this._Start.getTime());
	
		// End
		outState.putString(String.valueOf(this._End.getId()), this._End.getText().toString());
		outState.putInt(String.valueOf(this._End.getId())+"_value", this._End.getTime());
		
		// Duration
		outState.putString(String.valueOf(this._Duration.getId()), this._Duration.getText().toString());
		outState.putInt(String.valueOf(this._Duration.getId())+"_value", this._Duration.getTime());
		
		// Active
		outState.putBoolean(String.valueOf(this._Active.getId()), this._Active.isChecked());
		
		// WithProject
		outState.putBoolean(String.valueOf(this._WithProject.getId()), this._WithProject.isChecked());
		// Stored under the project fragment's id and read back in onActivityCreated.
		outState.putLong(String.valueOf(this._Project.getId()), this._ProjectId);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle extra) {
		CursorLoader returnValue = null;
		switch (loaderId) {
			case _LM_SELECT:
			case _LM_SELECT_INIT:
				// Selects the single row whose _id equals _ID, with every column of the pause
				// graduation table.
				String selection 		= "_id =?";
				String[] selectionArgs 	= { String.valueOf(this._ID) } ;
				returnValue = new CursorLoader(this.getActivity()
												, PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION
												, PauseGraduationTable.COLUMN_ALL
												, selection
												, selectionArgs
												, null);		
				break;
			default: break; 
		}
		return returnValue;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		switch (loader.getId()) {
			case _LM_SELECT:
				if (data != null) {
					this.initFields(data, false);
				}
				break;
			case _LM_SELECT_INIT:
				if (data != null) {
					this.initFields(data, true);
				}
				break;
			default: break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	
	/**
	 * Sobald der Cursor gefuellt wurde, werden die Felder mit Werten gefuellt.
	 */	
	private void initFields(Cursor data, boolean onlyInitFields) {
		// Only the first row is read, and an empty cursor leaves both baseline and widgets
		// unchanged. Columns are looked up by name, so these names must match the keys that
		// hasChanges writes.
		if (data.moveToFirst()) {
			this._InitStart  		= data.getInt(data.getColumnIndex("pg_start"));
			this._InitEnd			= data.getInt(data.getColumnIndex("pg_end"));
			this._InitDuration		= data.getInt(data.getColumnIndex("pg_duartion"));
			this._InitActive		= (data.getShort(data.getColumnIndex("pg_active")) != 0);
			// A NULL pj_id becomes NONE_SELECTED, so the baseline expresses "no project" in the
			// same terms as _ProjectId.
			this._InitProjectId		= data.isNull(data.getColumnIndex("pj_id"))?ISelected.NONE_SELECTED:data.getLong(data.getColumnIndex("pj_id"));
			
			if (!onlyInitFields) {
				this._Start.setTime(this._InitStart);
				this._End.setTime(this._InitEnd);
				this._Duration.setTime(this._InitDuration);
				this._Active.setChecked(this._InitActive);
				// Any project id above 0 ticks the box, enables the selector and passes the id to
				// it; for example, pj_id 7 checks the box and calls onInit with 7.
				this._WithProject.setChecked(this._InitProjectId > 0);
				
				((IDeactivatable)this._Project).setEnabled(this, this._InitProjectId > 0);
				
				if (this._InitProjectId > 0) {
					((InitInterfaces.OnProjectInit)this._Project).onInit(this, this._InitProjectId, -1);
				}
			}
		}
	}
	
	
	/**
	 * Rebuilds _Changes on each call. For a new entry the baseline is 0, -1, 0, true and -200. A
	 * field left at those values is therefore omitted from the insert.
	 */
	private boolean hasChanges() {
		this._Changes = new ContentValues();
		
		if (this._InitStart != this._Start.getTime()) {
			this._Changes.put("pg_start", this._Start.getTime());
		}
		
		if (this._InitEnd != this._End.getTime()) {
			this._Changes.put("pg_end", this._End.getTime());
		}
		
		if (this._InitDuration != this._Duration.getTime()) {
			this._Changes.put("pg_duartion", this._Duration.getTime());
		}
		
		if (this._InitActive != this._Active.isChecked()) {
			this._Changes.put("pg_active", this._Active.isChecked());
		}
		
		// With the box unticked and no initial project, nothing is written. With the box ticked,
		// pj_id is written when _ProjectId differs from the baseline; for example, no initial
		// project and a choice of 7 gives pj_id 7. With the box unticked while the row had a
		// project, say 5, NULL is written to clear it.
		if (this._WithProject.isChecked() || this._InitProjectId != ISelected.NONE_SELECTED) {
			if (this._WithProject.isChecked() || this._InitProjectId == ISelected.NONE_SELECTED) {
				if (this._InitProjectId != this._ProjectId) {
					this._Changes.put("pj_id", this._ProjectId);
				}
			} else {
				// Projekt wurde abgewaehlt
				this._Changes.putNull("pj_id");
			}
		}
		
		return (this._Changes != null && this._Changes.size() > 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed and always finishes the activity, after an optional
		// save. Other keys return false so the host handles them.
		boolean returnValue = true;
		
		boolean saveRequired = false;
		
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				saveRequired = (this.hasChanges());
				
				// An _ID of 0 or below means there is no stored row yet, so the changed columns
				// are inserted. Otherwise only those columns are updated on the row with that _id.
				if (this._ID <= 0 && saveRequired) {
					this.getActivity().getContentResolver().insert(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION, this._Changes);
				} else if (saveRequired) {
					this.getActivity().getContentResolver().update(PreferenceContentProvider.CONTENT_URI_PAUSE_GRADUATION, this._Changes, "_id =?", new String[] { String.valueOf(this._ID) });
				}
				
				this.getActivity().finish();
				break;
			default: returnValue = false; break;
		}
		
		return returnValue;
	}

	@Override
	public void onChanged(Fragment sender, long id, int position) {
		// Callback from the project selector. The chosen id takes effect only at the next
		// hasChanges.
		this._ProjectId	= id;
	}

	@Override
	public void onChanged(Fragment sender, long[] ids, int[] positions) {
		throw new UnsupportedOperationException(this.getActivity().getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void onInitializationCompleted(Fragment sender) {
		throw new UnsupportedOperationException(this.getString(R.string.ex_unsupported_operation));
	}

	@Override
	public void init(Fragment sender) {
		((IDeactivatable)this._Project).setEnabled(this, false);
		
		// Requires onActivityCreated to have run first, since it uses _Project and _ReStart. The
		// selector starts disabled, and the _LM_SELECT path re-enables it in initFields when the
		// row has a project. restartLoader re-runs the query even if a loader with that id already
		// exists. A new entry with no restored state starts no loader, so the defaults stay the
		// baseline.
		if (this._ReStart) {
			this.getLoaderManager().restartLoader(_LM_SELECT_INIT, null, this);
		} else if (this._ID > 0) {
			this.getLoaderManager().restartLoader(_LM_SELECT, null, this);
		}
	}

}
