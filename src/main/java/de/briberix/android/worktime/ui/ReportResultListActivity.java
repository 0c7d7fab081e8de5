/*
 * Shows a report selector and the result list of the chosen report, and exports the selected
 * report's rows to a CSV file on external storage. Selecting a report stores its id in
 * _SelectedReportId, forwards it to the result list fragment and saves it as this activity's last
 * selection. Export runs in stages: the menu item shows a spinner dialog and restarts loader
 * _LM_EXPORT, then onLoadFinished passes the cursor to exportToFile. That method builds the column
 * format list, swaps the spinner for a cancelable progress dialog and starts an ExportHelper.
 * _ExportDialog is shared across these stages and replaced at each one.
 */
package de.briberix.android.worktime.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager.LoaderCallbacks;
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
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.reporting.ReportDefinition;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.prefs.PreferenceHolder;
import de.briberix.android.worktime.ui.fragment.ReportSelectorListFragment;
import de.briberix.android.worktime.ui.fragment.ReportSelectorSpinnerFragment;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnReportChanged;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces.OnReportInit;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces.OnReportSelected;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReportResultListActivity extends SherlockFragmentActivity implements OnReportSelected, OnInsitializationCompleted, LoaderCallbacks<Cursor>
{
    /**
     * Loader id for the export query; onCreateLoader and onLoadFinished act only on this id.
     */
    private static final int _LM_EXPORT = 100;

    /**
     * The id of the selected report.
     */
    private long _SelectedReportId = -100L;

    /**
     * The progress dialog for the export which is shown while the export is running.
     */
    private ProgressDialog _ExportDialog = null;

    /**
     * The column translastion lsit used for the export.
     */
    private final ColumnFormatTranslationList _ExportColumns = new ColumnFormatTranslationList();

    /**
     * The DateTime-Format used in the export file name.
     */
    private final SimpleDateFormat _DF = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * Exports the selected report to the export directory in the external storage.
     * 
     * @param data
     *            The {@link Cursor} holding the data of the report.
     */
    private void exportToFile(Cursor data)
    {
        // Built from the current _SelectedReportId; it supplies both the columns to export and the
        // name used in the file name.
        ReportDefinition report = new ReportDefinition(this, _SelectedReportId);

        // now build the column translation list
        _ExportColumns.clear();

        // TODO: check this code against other languages/locales like de-DE, if the (SimpleDate)Format used on TIME, DATE and DATETIME is suitable
        for (ReportSelect column : report.getReportSelectColumns())
        {
            // The row id column is never exported.
            if ("_id".equals(column.getColumnName()))
                continue;

            // Maps each column's data type, and for date and time types its display format, to a
            // FormatTypeEnum; every column is added under its alias for both names. Only TEXT
            // columns pass true as the last argument, and a data type not listed here is left out
            // of the export.
            switch (column.getColumnDataType())
            {
            case LONG:
            case INT:
                _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.None, false);
                break;

            case TEXT:
                _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.None, true);
                break;

            case DATE:
                // Display formats other than LONG, FULL, MEDIUM and SHORT fall back to
                // FormatTypeEnum.None, as they also do for DATETIME and TIME below.
                switch (column.getColumnDisplayFormat())
                {
                case LONG:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.LongDate, false);
                    break;

                case FULL:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.FullDate, false);
                    break;

                case MEDIUM:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.MediumDate, false);
                    break;

                case SHORT:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.ShortDate, false);
                    break;

                default:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.None, false);
                    break;
                }

                break;

            case DATETIME:
                switch (column.getColumnDisplayFormat())
                {
                case LONG:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.LongDateTime, false);
                    break;

                case FULL:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.FullDateTime, false);
                    break;

                case MEDIUM:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.MediumDateTime, false);
                    break;

                case SHORT:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.ShortDateTime, false);
                    break;

                default:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.None, false);
                    break;
                }

                break;

            case TIME:
                switch (column.getColumnDisplayFormat())
                {
                case LONG:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.LongTime, false);
                    break;

                case FULL:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.FullTime, false);
                    break;

                case MEDIUM:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.MediumTime, false);
                    break;

                case SHORT:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.ShortTime, false);
                    break;

                default:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.None, false);
                    break;
                }

                break;

            // Time differences get span formats instead: LONG, FULL and any unlisted format use
            // days, hours and minutes, MEDIUM uses hours and minutes, and SHORT uses minutes only;
            // the fallback here is the day-based span, not None.
            case TIMEDIF:
                switch (column.getColumnDisplayFormat())
                {
                case LONG:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
                    break;

                case FULL:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
                    break;

                case MEDIUM:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.HourMinuteTimeSpan, false);
                    break;

                case SHORT:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.MinuteTimeSpan, false);
                    break;

                default:
                    _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.DayHourMiunuteTimeSpan, false);
                    break;
                }

                break;

            case BOOLEAN:
                _ExportColumns.add(column.getColumnAsName(), column.getColumnAsName(), FormatTypeEnum.Bool, false);
                break;

            default:
                break;
            }
        }

        // The spinner shown while the query ran is closed only after the column list is ready,
        // then replaced by a new dialog for the helper.
        _ExportDialog.dismiss();

        // dialog initialization
        _ExportDialog = new ProgressDialog(this);
        String prefExportPath = PreferenceHolder.getInstance(this).getExportPath();
        File exportRoot = Environment.getExternalStorageDirectory();
        File exportDir = new File(exportRoot, prefExportPath);
        // Each run of non-word characters in the report name becomes one underscore, then a
        // 14-digit timestamp from _DF is appended; e.g. a report named "Hours/Week (all)" gives
        // report_Hours_Week_all__ followed by the timestamp and .csv, inside the preferred export
        // path under external storage.
        File exportFile = new File(exportDir, "report_" + report.getReportName().replaceAll("\\W+", "_") + "_" + _DF.format(new Date()) + ".csv");

        // The helper gets the column list, the new dialog, the CSV format and the target path; it
        // is final so the cancel listener below can reach it.
        final ExportHelper export = new ExportHelper(this, _ExportColumns, _ExportDialog,
                ExportHelper.ExportFormat.CSV, exportFile.getPath());

        _ExportDialog.setCancelable(true);
        _ExportDialog.setIcon(R.drawable.ic_menu_set_as);
        _ExportDialog.setTitle(R.string.dlg_export_title);
        _ExportDialog.setMessage(getString(R.string.dlg_export_message));
        _ExportDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Pressing the negative button calls cancel(true) on the running export.
        _ExportDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.dlg_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                export.cancel(true);
            }
        });

        // getButton can return null before the dialog has been created, so the visibility call is
        // guarded.
        Button cancel = _ExportDialog.getButton(ProgressDialog.BUTTON_NEGATIVE);

        if (cancel != null)
            cancel.setVisibility(View.VISIBLE);

        // The loader's cursor is handed to the helper, which starts the write.
        export.execute(data);
    }

    @Override
    public void init(Fragment sender)
    {
        throw new UnsupportedOperationException(
                getString(R.string.ex_unsupported_operation));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_report_data_list);

        // dialog initialization
        _ExportDialog = new ProgressDialog(this);

        // Only one selector is configured: the list selector if it is present and added, otherwise
        // the spinner selector, so a layout holding either one works.
        Fragment reportListSelect = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_report_list_select);

        Fragment reportSpinnerSelect = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_report_spinner_select);

        if (reportListSelect instanceof IWithAll && reportListSelect.isAdded())
            ((IWithAll) reportListSelect).setWithAll(false);
        else if (reportSpinnerSelect instanceof IWithAll
                && reportSpinnerSelect.isAdded())
            ((IWithAll) reportSpinnerSelect).setWithAll(false);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extra)
    {
        // An id other than _LM_EXPORT yields null.
        CursorLoader loader = null;

        switch (id)
        {
        case _LM_EXPORT:
            // Queries the report data URI for the selected report id, keeping only rows whose
            // rt_id is not 3; projection and sort order are left to the provider.
            loader = new CursorLoader(this,
                    ReportContentProvider.CONTENT_URI_REPORT_DATA,
                    null,
                    "_id =? AND rt_id <> 3",
                    new String[] { String.valueOf(this._SelectedReportId) },
                    null);
            break;

        default:
            break;
        }

        return loader;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.menu_report_list, menu);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The export item is removed while external storage is not mounted, since the file is
        // written there; the check runs each time the menu is built.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            menu.removeItem(R.id.mnu_export);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onInitializationCompleted(Fragment sender)
    {
        // Only the report selectors trigger this. The report list is initialized first, then the
        // selector is set to the last id stored for this activity, or to its first row if none is.
        if (sender instanceof ReportSelectorSpinnerFragment
                || sender instanceof ReportSelectorListFragment)
        {
            Fragment reportList = this.getSupportFragmentManager()
                    .findFragmentById(R.id.frag_report_list);

            if (reportList instanceof OnInsitializationCompleted
                    && reportList.isAdded())
                ((OnInsitializationCompleted) reportList).init(sender);

            if (sender instanceof OnReportInit)
            {
                // The stored id is read under getLocalClassName(), the same key onSelected writes,
                // so the last chosen report comes back; e.g. stored id 7 gives position -1, stored
                // id 0 gives position 0.
                long id = PreferenceHolder.getInstance(this)
                        .getLastSelected(getLocalClassName());

                ((OnReportInit) sender).onInit(sender, id, id > 0 ? -1 : 0);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // A reset loader closes whatever dialog _ExportDialog currently holds.
        _ExportDialog.dismiss();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        switch (loader.getId())
        {
        case _LM_EXPORT:
            // Only the load started from the menu (its dialog is showing) is exported; the
            // loader delivers again when the activity is recreated, which has no dialog yet.
            if (_ExportDialog != null && _ExportDialog.isShowing())
                this.exportToFile(data);
            break;

        default:
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean returnValue = MenuManager.handleMenu(item, this);

        if (!returnValue)
        {
            switch (item.getItemId())
            {
            case R.id.mnu_export:

                // A new non-cancelable spinner is shown while the query runs; its showing state is
                // what lets onLoadFinished go on to export.
                _ExportDialog = new ProgressDialog(this);
                _ExportDialog.setCancelable(false);
                _ExportDialog.setIcon(R.drawable.ic_menu_set_as);
                _ExportDialog.setTitle(R.string.dlg_export_title);
                _ExportDialog.setMessage(getString(R.string.dlg_export_message_db));
                _ExportDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                _ExportDialog.show();
                // restartLoader, not initLoader, so each menu press reruns the query with the
                // current _SelectedReportId instead of reusing an earlier cursor.
                getSupportLoaderManager().restartLoader(_LM_EXPORT, null, this);

                returnValue = true;
                break;

            default:
                break;
            }
        }

        if (!returnValue)
            returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }

    /**
     * There is a report selected -> Load it's result data in the
     * {@link ReportResultListFragment} - fragment.
     */
    @Override
    public void onSelected(Fragment sender, long id, int position)
    {
        Fragment reportList = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_report_list);

        if (reportList instanceof OnReportChanged && reportList.isAdded())
        {
            // The id is kept only when the result list fragment is present, and this is the id the
            // export later uses; the last-selected preference below is written in every case.
            this._SelectedReportId = id;
            ((OnReportChanged) reportList).onChanged(sender, id, position);
        }

        PreferenceHolder.getInstance(this).setLastSelected(getLocalClassName(),
                id);
    }

    @Override
    public void onSelected(Fragment sender, long[] projectIds, int[] positions)
    {
        // Multi-selection is forwarded unchanged and leaves both _SelectedReportId and the stored
        // last selection untouched.
        Fragment reportList = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_report_list);

        if (reportList instanceof OnReportChanged && reportList.isAdded())
            ((OnReportChanged) reportList).onChanged(sender, projectIds,
                    positions);
    }
}
