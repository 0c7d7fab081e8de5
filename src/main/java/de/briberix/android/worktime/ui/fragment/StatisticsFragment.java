/*
 * Shows up to twelve statistic slots on one screen, each either an add button or a report title
 * above one formatted value. onStart restarts one loader per slot, using the slot index as the
 * loader id; onCreateLoader reads the report id stored in PreferenceHolder for that slot and
 * queries the report data, and onLoadFinished passes the cursor to setReportData, which switches
 * the slot's views and formats the first column by its data type and display format. A context
 * menu on a shown slot either picks another report through a dialog or removes the stored id; both
 * paths write the preference and then restart that slot's loader. The three view arrays share the
 * slot index, and _CurrentPosition carries the slot from menu creation to menu selection.
 */
package de.briberix.android.worktime.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.ColumnFormatTranslationList;
import de.briberix.android.worktime.base.FormatTypeEnum;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.base.TimeSpan;
import de.briberix.android.worktime.contentprovider.ReportContentProvider;
import de.briberix.android.worktime.db.AdvancedCursorAdapter;
import de.briberix.android.worktime.db.DbHelper;
import de.briberix.android.worktime.db.reporting.ReportDefinition;
import de.briberix.android.worktime.db.reporting.ReportSelect;
import de.briberix.android.worktime.prefs.PreferenceHolder;

import java.text.DateFormat;
import java.util.Date;

public class StatisticsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Time formats fixed once at class load from the default locale and shared by every instance;
     * the short time format and the short, medium and long date formats are instance fields
     * instead, because Android's variants need a Context and follow the device's user settings.
     */
    private static final DateFormat _TFlong = DateFormat.getTimeInstance(DateFormat.LONG);
    private static final DateFormat _TFmedium = DateFormat.getTimeInstance(DateFormat.MEDIUM);

    private static final DateFormat _DFfull = DateFormat.getDateInstance(DateFormat.FULL);
    private static final DateFormat _TFfull = DateFormat.getTimeInstance(DateFormat.FULL);

    /**
     * The single placeholder is bound to the report id stored for a slot. Only an active report
     * with rt_id 3 matches, so an id pointing at a deactivated or different report yields zero
     * rows and the slot falls back to its add button.
     */
    private static final String _SELECTION = "_id =? AND rp_is_active =1 AND rt_id =3";
    /**
     * Same filter as _SELECTION without the id, so every report offered in the picker dialog is
     * one that the slot loader can later match.
     */
    private static final String _LIST_SELECTION = "rp_is_active =1 AND rt_id =3";

    /**
     * Double-brace subclass whose two entries, in this order, supply the two text lines of each
     * picker row, bound to R.id.line1 and R.id.line2 in setNewReport.
     */
    private static final ColumnFormatTranslationList _SELECT_LIST = new ColumnFormatTranslationList()
    {
        {
            add("rp_name", FormatTypeEnum.None, true);
            add("rp_comment", FormatTypeEnum.None, true);
        }
    };

    /**
     * Parallel arrays indexed by slot, which is also the loader id. Their length of 12 sets the
     * number of loaders started in onStart and must agree with the twelve numbered view ids looked
     * up in onActivityCreated.
     */
    private final TextView[] _TitleViews = new TextView[12];
    private final TextView[] _ContentViews = new TextView[12];

    private final Button[] _AddButtons = new Button[12];

    /**
     * Null until onActivityCreated fills them; setReportData only runs from loader callbacks after
     * onStart, which comes later in the fragment lifecycle, so they are set by the time they are
     * used.
     */
    private DateFormat _DFshort = null;
    private DateFormat _TFshort = null;

    private DateFormat _DFlong = null;
    private DateFormat _DFmedium = null;

    /**
     * Slot whose context menu was opened last; stays -1 until a menu opens on a view whose tag
     * setReportData has set.
     */
    private int _CurrentPosition = -1;

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        _TitleViews[0] = (TextView) getView().findViewById(R.id.lbl_report_title_1);
        _TitleViews[1] = (TextView) getView().findViewById(R.id.lbl_report_title_2);
        _TitleViews[2] = (TextView) getView().findViewById(R.id.lbl_report_title_3);
        _TitleViews[3] = (TextView) getView().findViewById(R.id.lbl_report_title_4);
        _TitleViews[4] = (TextView) getView().findViewById(R.id.lbl_report_title_5);
        _TitleViews[5] = (TextView) getView().findViewById(R.id.lbl_report_title_6);
        _TitleViews[6] = (TextView) getView().findViewById(R.id.lbl_report_title_7);
        _TitleViews[7] = (TextView) getView().findViewById(R.id.lbl_report_title_8);
        _TitleViews[8] = (TextView) getView().findViewById(R.id.lbl_report_title_9);
        _TitleViews[9] = (TextView) getView().findViewById(R.id.lbl_report_title_10);
        _TitleViews[10] = (TextView) getView().findViewById(R.id.lbl_report_title_11);
        _TitleViews[11] = (TextView) getView().findViewById(R.id.lbl_report_title_12);
        _ContentViews[0] = (TextView) getView().findViewById(R.id.lbl_report_content_1);
        _ContentViews[1] = (TextView) getView().findViewById(R.id.lbl_report_content_2);
        _ContentViews[2] = (TextView) getView().findViewById(R.id.lbl_report_content_3);
        _ContentViews[3] = (TextView) getView().findViewById(R.id.lbl_report_content_4);
        _ContentViews[4] = (TextView) getView().findViewById(R.id.lbl_report_content_5);
        _ContentViews[5] = (TextView) getView().findViewById(R.id.lbl_report_content_6);
        _ContentViews[6] = (TextView) getView().findViewById(R.id.lbl_report_content_7);
        _ContentViews[7] = (TextView) getView().findViewById(R.id.lbl_report_content_8);
        _ContentViews[8] = (TextView) getView().findViewById(R.id.lbl_report_content_9);
        _ContentViews[9] = (TextView) getView().findViewById(R.id.lbl_report_content_10);
        _ContentViews[10] = (TextView) getView().findViewById(R.id.lbl_report_content_11);
        _ContentViews[11] = (TextView) getView().findViewById(R.id.lbl_report_content_12);
        _AddButtons[0] = (Button) getView().findViewById(R.id.cmd_add_report_1);
        _AddButtons[1] = (Button) getView().findViewById(R.id.cmd_add_report_2);
        _AddButtons[2] = (Button) getView().findViewById(R.id.cmd_add_report_3);
        _AddButtons[3] = (Button) getView().findViewById(R.id.cmd_add_report_4);
        _AddButtons[4] = (Button) getView().findViewById(R.id.cmd_add_report_5);
        _AddButtons[5] = (Button) getView().findViewById(R.id.cmd_add_report_6);
        _AddButtons[6] = (Button) getView().findViewById(R.id.cmd_add_report_7);
        _AddButtons[7] = (Button) getView().findViewById(R.id.cmd_add_report_8);
        _AddButtons[8] = (Button) getView().findViewById(R.id.cmd_add_report_9);
        _AddButtons[9] = (Button) getView().findViewById(R.id.cmd_add_report_10);
        _AddButtons[10] = (Button) getView().findViewById(R.id.cmd_add_report_11);
        _AddButtons[11] = (Button) getView().findViewById(R.id.cmd_add_report_12);

        // These formats need the activity as Context, which is why they are built here and not as
        // static fields like the others.
        _DFshort = android.text.format.DateFormat.getDateFormat(getActivity());
        _TFshort = android.text.format.DateFormat.getTimeFormat(getActivity());

        _DFlong = android.text.format.DateFormat.getLongDateFormat(getActivity());
        _DFmedium = android.text.format.DateFormat.getMediumDateFormat(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.frag_statistics, container, false);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        for (int i = 0; i < _AddButtons.length; i++)
        {
            getLoaderManager().restartLoader(i, null, this);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        for (TextView tv : _ContentViews)
        {
            unregisterForContextMenu(tv);
        }

        for (TextView tv : _TitleViews)
        {
            unregisterForContextMenu(tv);
        }

        for (Button cmd : _AddButtons)
        {
            cmd.setOnClickListener(null);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        if (v.getTag() instanceof Integer)
        {
            _CurrentPosition = (Integer) v.getTag();
        }

        if (v instanceof TextView)
        {
            getActivity().getMenuInflater().inflate(R.menu.menu_edit_delete, menu);
        }

        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.mnu_edit:
                setNewReport(this._CurrentPosition);
                break;
            case R.id.mnu_delete:
                deleteReport(this._CurrentPosition);
                break;
            default:
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle extra)
    {
        long reportId = PreferenceHolder.getInstance(getActivity()).getStatisticReportId(id);
        return new CursorLoader(getActivity(), ReportContentProvider.CONTENT_URI_REPORT_DATA, null, _SELECTION,
                new String[] { String.valueOf(reportId) }, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        setReportData(loader.getId(), data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    }

    /**
     * Switches one slot between add mode and display mode. The tags are set before the branch so
     * the slot index is available on both paths, including to a context menu opened later.
     */
    private void setReportData(final int position, Cursor data)
    {
        this._ContentViews[position].setTag(position);
        this._TitleViews[position].setTag(position);
        this._AddButtons[position].setTag(position);

        // Display mode needs exactly one row; a null cursor, zero rows (no matching active report)
        // or several rows all lead to the add button.
        if (data == null || data.getCount() != 1)
        {
            this._AddButtons[position].setVisibility(View.VISIBLE);
            this._ContentViews[position].setVisibility(View.GONE);
            this._TitleViews[position].setVisibility(View.GONE);

            this.unregisterForContextMenu(this._ContentViews[position]);
            this.unregisterForContextMenu(this._TitleViews[position]);

            // The final position is captured so a click on this button opens the picker for its
            // own slot.
            this._AddButtons[position].setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    StatisticsFragment.this.setNewReport(position);
                }
            });

            return;
        }

        // A fresh cursor sits before its first row, so it has to be moved before column 0 can be
        // read.
        data.moveToFirst();

        // The report definition is built from the same stored id the loader used; it supplies the
        // title and the column metadata, while the cursor supplies only the value.
        ReportDefinition report = new ReportDefinition(getActivity(), PreferenceHolder.getInstance(getActivity())
                .getStatisticReportId(position));

        this._AddButtons[position].setVisibility(View.GONE);
        this._ContentViews[position].setVisibility(View.VISIBLE);
        this._TitleViews[position].setVisibility(View.VISIBLE);

        this._TitleViews[position].setText(report.getReportName());

        this.registerForContextMenu(this._ContentViews[position]);
        this.registerForContextMenu(this._TitleViews[position]);

        // Only the first select column decides type and format, matching the use of cursor column
        // 0 below. With no select columns the content view keeps whatever text it had before.
        if (report.getReportSelectColumns().size() > 0)
        {
            ReportSelect.DisplayFormat format = report.getReportSelectColumns().get(0).getColumnDisplayFormat();
            ReportSelect.ColumnDataType dataType = report.getReportSelectColumns().get(0).getColumnDataType();

            // Each date or time case parses the stored string with the DbHelper format of its
            // type (DB_DATE_FROMAT, DB_TIME_FROMAT, DB_DATETIME_FROMAT); if parsing or formatting
            // throws, the exception is swallowed and the content text stays empty.
            this._ContentViews[position].setText("");
            switch (dataType)
            {
                case TEXT:
                    // Text values go through TextHelper.getTranslatedValue with the activity as
                    // context instead of being shown as stored.
                    this._ContentViews[position].setText(TextHelper.getTranslatedValue(getActivity(), data.getString(0)));
                    break;

                // Dates use the full, long, medium or short date format chosen by the report; any
                // other display format shows the stored string unchanged.
                case DATE:
                    switch (format)
                    {
                        case FULL:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATE_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFfull.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case LONG:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATE_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFlong.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case MEDIUM:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATE_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFmedium.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case SHORT:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATE_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFshort.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        default:
                        {
                            this._ContentViews[position].setText(data.getString(0));
                        }
                            break;
                    }
                    break;
                // Same scheme as dates, but parsed with the time format and shown through the
                // matching time formatter.
                case TIME:
                    switch (format)
                    {
                        case FULL:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_TIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_TFfull.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case LONG:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_TIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_TFlong.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case MEDIUM:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_TIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_TFmedium.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case SHORT:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_TIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_TFshort.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        default:
                        {
                            this._ContentViews[position].setText(data.getString(0));
                        }
                            break;
                    }
                    break;
                // Date and time parts are formatted separately at the same style level and joined
                // with one space, for example the short date followed by the short time.
                case DATETIME:
                    switch (format)
                    {
                        case FULL:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATETIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFfull.format(dateValue) + " "
                                        + _TFfull.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case LONG:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATETIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFlong.format(dateValue) + " "
                                        + _TFlong.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case MEDIUM:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATETIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFmedium.format(dateValue) + " "
                                        + _TFmedium.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        case SHORT:
                        {
                            try
                            {
                                Date dateValue = DbHelper.DB_DATETIME_FROMAT.parse(data.getString(0));
                                this._ContentViews[position].setText(_DFshort.format(dateValue) + " "
                                        + _TFshort.format(dateValue));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                            break;
                        default:
                        {
                            this._ContentViews[position].setText(data.getString(0));
                        }
                            break;
                    }
                    break;
                // The stored number is multiplied by 1000 before formatting, so 5400 is passed as
                // 5400000. Full and long both use the day/hour/minute form, medium the hour/minute
                // form and short the minute-only form; any other format falls back to
                // day/hour/minute.
                case TIMEDIF:
                    switch (format)
                    {
                        case FULL:
                            this._ContentViews[position].setText(TimeSpan.ToString.toString(data.getLong(0) * 1000,
                                    FormatTypeEnum.DayHourMiunuteTimeSpan, true));
                            break;
                        case LONG:
                            this._ContentViews[position].setText(TimeSpan.ToString.toString(data.getLong(0) * 1000,
                                    FormatTypeEnum.DayHourMiunuteTimeSpan, true));
                            break;
                        case MEDIUM:
                            this._ContentViews[position].setText(TimeSpan.ToString.toString(data.getLong(0) * 1000,
                                    FormatTypeEnum.HourMinuteTimeSpan, true));
                            break;
                        case SHORT:
                            this._ContentViews[position].setText(TimeSpan.ToString.toString(data.getLong(0) * 1000,
                                    FormatTypeEnum.MinuteTimeSpan, true));
                            break;
                        default:
                            this._ContentViews[position].setText(TimeSpan.ToString.toString(data.getLong(0) * 1000,
                                    FormatTypeEnum.DayHourMiunuteTimeSpan, true));
                            break;
                    }
                    break;
                // Integer and long values are shown as the cursor's text form with no number
                // formatting.
                case INT:
                    this._ContentViews[position].setText(data.getString(0));
                    break;
                case LONG:
                    this._ContentViews[position].setText(data.getString(0));
                    break;
                // Only a stored 1 shows "true"; 0 and any other integer show "false".
                case BOOLEAN:
                    this._ContentViews[position].setText(data.getInt(0) == 1 ? "true" : "false");
                    break;
                // Any other data type leaves the empty text set before the switch.
                default:
                    break;
            }
        }
    }

    /**
     * Queries the active reports synchronously and shows them in a single-choice dialog. Picking a
     * row stores that row's id for the slot and reloads the slot; the cursor stays open while the
     * adapter displays it.
     */
    private void setNewReport(final int position)
    {
        final Cursor reportData = getActivity().getContentResolver().query(ReportContentProvider.CONTENT_URI_REPORT,
                new String[] { "_id", "rp_name", "rp_comment" }, _LIST_SELECTION, null, null);

        final AdvancedCursorAdapter adapter = new AdvancedCursorAdapter(getActivity(), R.layout.spinner_2line_item,
                reportData, _SELECT_LIST, new int[] { R.id.line1, R.id.line2 }, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The initial checked item is always index 0, not the report currently stored for the
        // slot.
        builder.setIcon(R.drawable.ic_dialog_info).setTitle(R.string.stat_dlg_report_select_title)
                .setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // The preference has to be written before the restart, because
                        // onCreateLoader reads the stored id for this slot when the loader is
                        // recreated.
                        PreferenceHolder.getInstance(getActivity()).setStatisticReportId(position, adapter.getItemId(which));
                        getLoaderManager().restartLoader(position, null, StatisticsFragment.this);
                        // Cancelling also dismisses the dialog, which runs the dismiss listener
                        // below and closes the cursor.
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        // The adapter reads the cursor while the dialog shows; it is closed when the dialog goes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                reportData.close();
            }
        });
        dialog.show();
    }

    /**
     * Removes the stored report id for the slot and restarts its loader; the new query uses
     * whatever id the preference then yields, and the slot shows its add button when no row
     * matches.
     */
    private void deleteReport(int position)
    {
        PreferenceHolder.getInstance(getActivity()).deleteStatisticReportId(position);
        getLoaderManager().restartLoader(position, null, this);
    }
}
