/*
 * Shows the stored work-time records for a chosen project and exports them to a CSV file. The
 * activity sits between a project selector (a list or a spinner fragment, whichever the layout
 * holds) and the entry-list fragment: selection, enabling and initialization calls are passed from
 * one to the other, and the last picked project is saved in preferences. An export starts from the
 * menu with a waiting dialog and a loader restart. When the loader delivers, that dialog is
 * swapped for a progress dialog and the cursor goes to ExportHelper. _SelectedProjectId and
 * _ExportDialog carry state between these steps.
 */
package de.briberix.android.worktime.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.ExportHelper;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.contentprovider.RecordsContentProvider;
import de.briberix.android.worktime.prefs.PreferenceHolder;
import de.briberix.android.worktime.ui.fragment.ProjectSelectorListFragment;
import de.briberix.android.worktime.ui.fragment.ProjectSelectorSpinnerFragment;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.ISelected;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Eine Liste der gespeicherten Arbeitszeiten.
 */
public class EntryListActivity extends SherlockFragmentActivity implements SelectedInterfaces.OnProjectSelected, OnInsitializationCompleted, IDeactivatable, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Written only by the single-id onSelected, and only when the entry-list fragment is present;
     * onCreateLoader filters by project only when this is greater than zero, so any other value
     * exports all records.
     */
    private long _SelectedProjectId = ISelected.ALL_SELECTED;

    /**
     * Loader id for the export query; it is the only id the loader callbacks act on.
     */
    private static final int _LM_EXPORT = 100;

    /**
     * Replaced for each export step and checked and dismissed by the loader callbacks, so it must
     * never be null once onCreate has run.
     */
    private ProgressDialog _ExportDialog = null;

    /**
     * Joined to each column name to form the key passed as the second argument, e.g. "pj_name"
     * gives "col_display_name_pj_name".
     */
    private static final String _TRANS_PREFIX = "col_display_name_";

    /**
     * Static, so it is filled once per class load by the static block and shared by every
     * instance.
     */
    private static final ColumnFormatTranslationList _ExportColumns = new ColumnFormatTranslationList();

    /**
     * Gives a 14-digit year-to-second stamp, so each export within a different second gets its own
     * file name.
     */
    private final SimpleDateFormat _DF = new SimpleDateFormat("yyyyMMddHHmmss");

    static {
        // Each row names a column of the record view and its format type: dates and times use the
        // short formats, and the pause duration is written as hours and minutes.
        _ExportColumns.add("_id", _TRANS_PREFIX + "_id", FormatTypeEnum.None, false);
        _ExportColumns.add("pj_name", _TRANS_PREFIX + "pj_name", FormatTypeEnum.None, true);
        _ExportColumns.add("pj_comment", _TRANS_PREFIX + "pj_comment", FormatTypeEnum.None, true);
        _ExportColumns.add("tt_name", _TRANS_PREFIX + "tt_name", FormatTypeEnum.None, true);
        _ExportColumns.add("tt_comment", _TRANS_PREFIX + "tt_comment", FormatTypeEnum.None, true);
        _ExportColumns.add("vbr_start_date", _TRANS_PREFIX + "vbr_start_date", FormatTypeEnum.ShortDate, false);
        _ExportColumns.add("vbr_start_time", _TRANS_PREFIX + "vbr_start_time", FormatTypeEnum.ShortTime, false);
        _ExportColumns.add("vbr_end_date", _TRANS_PREFIX + "vbr_end_date", FormatTypeEnum.ShortDate, false);
        _ExportColumns.add("vbr_end_time", _TRANS_PREFIX + "vbr_end_time", FormatTypeEnum.ShortTime, false);
        _ExportColumns.add("tr_pause_duration", _TRANS_PREFIX + "tr_pause_duration", FormatTypeEnum.HourMinuteTimeSpan, false);
        _ExportColumns.add("tr_comment", _TRANS_PREFIX + "tr_comment", FormatTypeEnum.None, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry_list);

        // Only one of the two selectors is expected in a given layout, so both ids are looked up
        // and the list wins when both are added.
        Fragment fsll = getSupportFragmentManager().findFragmentById(R.id.frag_project_list_select);
        Fragment fsls = getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner_select);

        if (fsll instanceof IWithAll && fsll.isAdded()) {
            ((IWithAll) fsll).setWithAll(true);
        } else if (fsls instanceof IWithAll && fsls.isAdded()) {
            ((IWithAll) fsls).setWithAll(true);
        }

        // Created up front so the loader callbacks can call isShowing and dismiss before any
        // export has started.
        _ExportDialog = new ProgressDialog(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_entry_list, menu);

        // The home button is handled by MenuManager, which returns to MainScreenActivity.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The export writes below the external storage directory, so the item is removed when that
        // storage is not mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            menu.removeItem(R.id.mnu_export);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // MenuManager returns false for ids it does not know, such as mnu_export, which then falls
        // through to the switch below.
        boolean returnValue = MenuManager.handleMenu(item, this);

        if (!returnValue) {
            switch (item.getItemId()) {
                case R.id.mnu_export:
                    // A new dialog per export; the fact that it is showing is what onLoadFinished
                    // uses to tell a requested export from a later delivery.
                    _ExportDialog = new ProgressDialog(this);
                    _ExportDialog.setCancelable(false);
                    _ExportDialog.setIcon(R.drawable.ic_menu_set_as);
                    _ExportDialog.setTitle(R.string.dlg_export_title);
                    _ExportDialog.setMessage(getString(R.string.dlg_export_message_db));
                    _ExportDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    _ExportDialog.show();

                    // restartLoader rather than initLoader, so each export runs a fresh query
                    // built from the current _SelectedProjectId.
                    getSupportLoaderManager().restartLoader(_LM_EXPORT, null, this);

                    returnValue = true;
                    break;
            }
        }

        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Forwards to whichever selector fragment is present, trying the list first just as onCreate
     * does.
     */
    @Override
    public void setEnabled(Fragment sender, boolean isEnabled) {
        Fragment fsll = getSupportFragmentManager().findFragmentById(R.id.frag_project_list_select);
        Fragment fsls = getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner_select);

        if (fsll instanceof IDeactivatable && fsll.isAdded()) {
            ((IDeactivatable) fsll).setEnabled(sender, isEnabled);
        } else if (fsls instanceof IDeactivatable && fsls.isAdded()) {
            ((IDeactivatable) fsls).setEnabled(sender, isEnabled);
        }
    }

    /**
     * The preference is saved under this activity's class name even when the entry list is absent,
     * so the next start can restore it.
     */
    @Override
    public void onSelected(Fragment sender, long id, int position) {
        Fragment flf = getSupportFragmentManager().findFragmentById(R.id.frag_entry_list);

        if (flf instanceof ChangedInterfaces.OnProjectChanged && flf.isAdded()) {
            _SelectedProjectId = id;
            ((ChangedInterfaces.OnProjectChanged) flf).onChanged(sender, id, position);
        }

        PreferenceHolder.getInstance(this).setLastSelected(getLocalClassName(), id);
    }

    /**
     * The multi-select form is forwarded to the entry list only.
     */
    @Override
    public void onSelected(Fragment sender, long[] ids, int[] positions) {
        Fragment flf = getSupportFragmentManager().findFragmentById(R.id.frag_entry_list);

        if (flf instanceof ChangedInterfaces.OnProjectChanged && flf.isAdded()) {
            ((ChangedInterfaces.OnProjectChanged) flf).onChanged(sender, ids, positions);
        }
    }

    /**
     * Only the two selector fragments trigger this. The entry list is initialized first, then the
     * selector is given the saved project id with position -1.
     */
    @Override
    public void onInitializationCompleted(Fragment sender) {
        if (sender instanceof ProjectSelectorSpinnerFragment || sender instanceof ProjectSelectorListFragment) {
            Fragment flf = getSupportFragmentManager().findFragmentById(R.id.frag_entry_list);

            if (flf instanceof OnInsitializationCompleted && flf.isAdded()) {
                ((OnInsitializationCompleted) flf).init(sender);
            }

            if (sender instanceof InitInterfaces.OnProjectInit) {
                long pid = PreferenceHolder.getInstance(this).getLastSelected(getLocalClassName());
                ((InitInterfaces.OnProjectInit) sender).onInit(sender, pid, -1);
            }
        }
    }

    @Override
    public void init(Fragment sender) {
        // This activity only receives completion notices and is never itself a target of init.
        throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
    }

    /**
     * Closes the waiting dialog and builds a cancelable horizontal progress dialog that
     * ExportHelper receives. The file is <external storage>/<export path
     * preference>/records_<stamp>.csv.
     */
    private void exportToFile(Cursor data) {
        _ExportDialog.dismiss();
        _ExportDialog = new ProgressDialog(this);

        String pref_export_path = PreferenceHolder.getInstance(this).getExportPath();
        File file = new File(Environment.getExternalStorageDirectory(), pref_export_path);
        File csvFile = new File(file, "records_" + _DF.format(new Date()) + ".csv");

        final ExportHelper export = new ExportHelper(this, _ExportColumns, _ExportDialog, ExportHelper.ExportFormat.CSV, csvFile.getPath());

        _ExportDialog.setCancelable(true);
        _ExportDialog.setIcon(R.drawable.ic_menu_set_as);
        _ExportDialog.setTitle(R.string.dlg_export_title);
        _ExportDialog.setMessage(getString(R.string.dlg_export_message));
        _ExportDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The cancel button stops the running export through export.cancel(true).
        _ExportDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dlg_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    export.cancel(true);
                }
            });
        // getButton may return null while the dialog has not yet been created, hence the check.
        Button btn = _ExportDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (btn != null) {
            btn.setVisibility(View.VISIBLE);
        }

        // Hands the loaded cursor to the helper, which writes it to csvFile.
        export.execute(data);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extra) {
        CursorLoader cl = null;

        switch (id) {
            case _LM_EXPORT:
                // With a selected project id of 7 this gives "pj_id =?" and {"7"}; otherwise the
                // selection is empty and no arguments are passed.
                String where = (_SelectedProjectId > 0) ? "pj_id =?" : "";
                String[] param = (_SelectedProjectId > 0) ? new String[] {String.valueOf(_SelectedProjectId)} : null;

                // A null projection asks for every column of the record view, sorted by start
                // date-time, oldest first.
                cl = new CursorLoader(this, RecordsContentProvider.CONTENT_URI_V_RECORD, null,
                    where, param, "vbr_start_date_time ASC");
                break;
        }

        // Returns null for any id other than _LM_EXPORT.
        return cl;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case _LM_EXPORT:
                // Only the load started from the menu (its dialog is showing) is exported; the
                // loader delivers again when the records change or the activity is recreated.
                if (_ExportDialog.isShowing())
                    exportToFile(data);
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Once the loader resets, its cursor can no longer be used, so any open export dialog is
        // closed.
        _ExportDialog.dismiss();
    }
}
