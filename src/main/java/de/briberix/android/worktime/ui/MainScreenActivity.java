/*
 * Runs the main screen, which holds a project spinner and a time-capture fragment. Creation
 * restricts the spinner to real projects, shows the change log once after each new build and
 * clears saved report SQL after a language change. Afterwards it passes spinner selection and
 * initialization to the time-capture fragment and saves the last picked project under this class
 * name. It handles only single-project calls; the multi-id forms throw.
 */
package de.briberix.android.worktime.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.base.TextHelper;
import de.briberix.android.worktime.db.reporting.ReportingDBHelper;
import de.briberix.android.worktime.prefs.PreferenceHolder;
import de.briberix.android.worktime.ui.fragment.ProjectSelectorSpinnerFragment;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces;
import de.briberix.android.worktime.ui.interfaces.IDeactivatable;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces;

/**
 * Die «Hauptseite».
 * 
 */
public class MainScreenActivity extends SherlockFragmentActivity implements OnInsitializationCompleted, IDeactivatable, InitInterfaces.OnProjectInit, SelectedInterfaces.OnProjectSelected {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_screen);

        // false here, unlike the entry list: time capture needs one concrete project, not all of
        // them.
        Fragment fs = getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner);
        if (fs instanceof IWithAll && fs.isAdded()) {
            ((IWithAll) fs).setWithAll(false);
        }

        /* Change log */
        if (PreferenceHolder.getInstance(this).getLastOpenVersion() < PreferenceHolder.getInstance(this).getCurrentBuildVersion()) {
            // The asset path comes from a string resource, so the change-log file can differ by
            // locale.
            String path = "file:///android_asset/" + getResources().getString(R.string.path_assets_changelog);
            if (!TextHelper.isNullWhiteSpaceOrEmpty(path)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setIcon(R.drawable.ic_dialog_info);
                alert.setTitle(R.string.path_assets_changelog_title);

                // Inflated without a parent; the dialog supplies the container through setView.
                View wv = getLayoutInflater().inflate(R.layout.dialog_web_view, null, false);
                WebView wview = (WebView) wv.findViewById(R.id.help_content);
                if (wview != null) {
                    WebSettings s = wview.getSettings();
                    // UTF-8 is set as the default text encoding for the loaded asset page.
                    s.setDefaultTextEncodingName("utf-8");
                    s.setSupportZoom(true);
                    wview.loadUrl(path);
                }

                alert.setView(wv);

                alert.setPositiveButton(R.string.dlg_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                alert.create().show();
            }

            // Stores the current build as the last opened one, so the dialog does not appear again
            // until the build number rises.
            PreferenceHolder.getInstance(this).setLastOpenVersion();
        }

        if (!PreferenceHolder.getInstance(this).isSameLanguage()) {
            /* Bei Sprachwechsel die gespeicherten Report-SQLs mit NULL überschreiben */
            ContentValues cv = new ContentValues();
            // A null where clause makes the update hit every row of the report table.
            cv.putNull("rt_sql");
            ReportingDBHelper rdbh = new ReportingDBHelper(getApplicationContext());
            SQLiteDatabase rdb = rdbh.getWritableDatabase();
            rdb.update("report", cv, null, null);
            // The database and its helper are closed right away, since they are only used for this
            // one update.
            rdb.close();
            rdbh.close();

            // Saving the current language makes this reset run once per language change.
            PreferenceHolder.getInstance(this).persistCurrentLanguage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getSupportMenuInflater().inflate(R.menu.menu_main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items MenuManager does not handle go to the base class.
        boolean returnValue = MenuManager.handleMenu(item, this);

        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    /**
     * Passes the enable state on to the spinner if it is added.
     */
    @Override
    public void setEnabled(Fragment sender, boolean isEnabled) {
        Fragment fs = getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner);

        if (fs instanceof IDeactivatable && fs.isAdded()) {
            ((IDeactivatable) fs).setEnabled(sender, isEnabled);
        }
    }

    @Override
    public void onInitializationCompleted(Fragment sender) {
        // Only the spinner's completion starts time-capture init and then restores the saved
        // project, with position -1.
        if (sender instanceof ProjectSelectorSpinnerFragment) {
            Fragment fl = getSupportFragmentManager().findFragmentById(R.id.frag_time_capture);
            if (fl instanceof OnInsitializationCompleted && fl.isAdded()) {
                ((OnInsitializationCompleted) fl).init(sender);
            }

            if (sender instanceof InitInterfaces.OnProjectInit) {
                long pid = PreferenceHolder.getInstance(this).getLastSelected(getLocalClassName());
                ((InitInterfaces.OnProjectInit) sender).onInit(sender, pid, -1);
            }
        }
    }

    @Override
    public void init(Fragment sender) {
        throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
    }

    /**
     * Forwards the pick to time capture and stores it for the next start of this screen.
     */
    @Override
    public void onSelected(Fragment sender, long id, int position) {
        Fragment ftc = getSupportFragmentManager().findFragmentById(R.id.frag_time_capture);

        if (ftc instanceof ChangedInterfaces.OnProjectChanged && ftc.isAdded()) {
            ((ChangedInterfaces.OnProjectChanged) ftc).onChanged(sender, id, position);
        }

        PreferenceHolder.getInstance(this).setLastSelected(getLocalClassName(), id);
    }

    @Override
    public void onSelected(Fragment sender, long[] ids, int[] positions) {
        // The spinner picks one project, so the multi-id form is not supported here.
        throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
    }

    /**
     * Forwards an init request to the spinner; onInitializationCompleted calls the sender's onInit
     * directly instead of this method.
     */
    @Override
    public void onInit(Fragment sender, long id, int position) {
        Fragment fs = getSupportFragmentManager().findFragmentById(R.id.frag_project_spinner);

        if (fs instanceof InitInterfaces.OnProjectInit && fs.isAdded()) {
            ((InitInterfaces.OnProjectInit) fs).onInit(sender, id, position);
        }
    }

    @Override
    public void onInit(Fragment sender, long[] ids, int[] positions) {
        throw new UnsupportedOperationException(getString(R.string.ex_unsupported_operation));
    }

}
