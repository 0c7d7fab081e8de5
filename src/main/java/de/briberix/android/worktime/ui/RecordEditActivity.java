/*
 * Hosts the record editing screen and relays events between three fragments: a project selector, a
 * time type selector and the record edit fragment. Selector events arrive through onSelected and
 * onInit, and each target fragment is looked up by id and called only when it implements the
 * matching interface and is added. Project selections reach both the edit fragment and the time
 * type selector, while time type selections reach only the edit fragment. Three flags hold back a
 * single init of the edit fragment until both selectors have reported their initialization as
 * completed. The array overloads and init throw UnsupportedOperationException.
 */
package de.briberix.android.worktime.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnProjectChanged;
import de.briberix.android.worktime.ui.interfaces.ChangedInterfaces.OnTimeTypeChanged;
import de.briberix.android.worktime.ui.interfaces.IWithAll;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces.OnProjectInit;
import de.briberix.android.worktime.ui.interfaces.InitInterfaces.OnTimeTypeInit;
import de.briberix.android.worktime.ui.interfaces.OnInsitializationCompleted;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces.OnProjectSelected;
import de.briberix.android.worktime.ui.interfaces.SelectedInterfaces.OnTimeTypeSelected;

public class RecordEditActivity extends SherlockFragmentActivity implements
        OnProjectInit, OnTimeTypeInit, OnProjectSelected,
        OnTimeTypeSelected, OnInsitializationCompleted
{

    /**
     * Set once the project selector reports completed initialization; nothing in this class resets
     * it.
     */
    private boolean _InitProject = false;
    /**
     * Same as the project flag, for the time type selector.
     */
    private boolean _InitTimeType = false;
    /**
     * Ensures the edit fragment's init runs at most once, even if a selector reports completion
     * again.
     */
    private boolean _InitComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record_edit);

        Fragment timeTypeSelect = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_time_type_spinner);

        Fragment projectSelect = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_project_spinner);

        // Each selector that is present, added and implements IWithAll is switched to
        // setWithAll(false); any other fragment is left as is.
        if (timeTypeSelect instanceof IWithAll && timeTypeSelect.isAdded())
            ((IWithAll) timeTypeSelect).setWithAll(false);

        if (projectSelect instanceof IWithAll && projectSelect.isAdded())
            ((IWithAll) projectSelect).setWithAll(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getSupportMenuInflater().inflate(R.menu.menu_save_cancel, menu);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // MenuManager gets the item first; only when it returns false does the default handling
        // run.
        boolean returnValue = MenuManager.handleMenu(item, this);

        if (!returnValue)
            returnValue = super.onOptionsItemSelected(item);

        return returnValue;
    }

    /**
     * The selection changed has to be changed on the dependend child fragments
     * as well.
     */
    @Override
    public void onSelected(Fragment sender, long id, int position)
    {

        Fragment recordEditFragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_record_edit);

        Fragment timeTypeFragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_time_type_spinner);

        // Senders are told apart by the init interface they implement: an OnProjectInit sender
        // counts as a project change, an OnTimeTypeInit sender as a time type change, and any
        // other sender is ignored.
        if (sender instanceof OnProjectInit)
        {
            if (recordEditFragment instanceof OnProjectChanged
                    && recordEditFragment.isAdded())
                ((OnProjectChanged) recordEditFragment).onChanged(sender, id,
                        position);

            // Project changes also go to the time type selector; this is the only link between the
            // two selectors made here.
            if (timeTypeFragment instanceof OnProjectChanged
                    && timeTypeFragment.isAdded())
                ((OnProjectChanged) timeTypeFragment).onChanged(sender, id,
                        position);
        } else if (sender instanceof OnTimeTypeInit)
        {
            if (recordEditFragment instanceof OnTimeTypeChanged
                    && recordEditFragment.isAdded())
                ((OnTimeTypeChanged) recordEditFragment).onChanged(sender, id,
                        position);
        }
    }

    /**
     * Multi-selection is not supported on this screen; calling it throws with a localized message.
     */
    @Override
    public void onSelected(Fragment sender, long[] ids, int[] positions)
    {
        throw new UnsupportedOperationException(
                getString(R.string.ex_unsupported_operation));
    }

    /**
     * The init has to be changed -> do the same as in the onSelected()
     */
    @Override
    public void onInit(Fragment sender, long id, int position)
    {
        Fragment projectFragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_project_spinner);

        Fragment timeTypeFragment = this.getSupportFragmentManager()
                .findFragmentById(R.id.frag_time_type_spinner);

        // A null sender is routed to the project selector, a sender implementing OnTimeTypeChanged
        // to the time type selector; any other sender is ignored.
        if (sender == null)
        {
            if (projectFragment instanceof OnProjectInit
                    && projectFragment.isAdded())
                ((OnProjectInit) projectFragment).onInit(sender, id, position);
        } else if (sender instanceof OnTimeTypeChanged)
        {
            if (timeTypeFragment instanceof OnTimeTypeInit
                    && timeTypeFragment.isAdded())
                ((OnTimeTypeInit) timeTypeFragment).onInit(sender, id,
                        position);
        }
    }

    @Override
    public void onInit(Fragment sender, long[] ids, int[] positions)
    {
        throw new UnsupportedOperationException(
                getString(R.string.ex_unsupported_operation));
    }

    @Override
    public void onInitializationCompleted(Fragment sender)
    {
        // A sender implementing both init interfaces sets only the project flag, because of the
        // else-if.
        if (sender instanceof OnProjectInit)
        {
            this._InitProject = true;
        } else if (sender instanceof OnTimeTypeInit)
        {
            this._InitTimeType = true;
        }

        // Example: the project selector completes first (flags true, false) and nothing happens;
        // the time type selector then completes (true, true), so the edit fragment's init runs
        // once with the time type selector as sender; later completions find _InitComplete set and
        // do nothing.
        if (this._InitProject && this._InitTimeType && !this._InitComplete)
        {
            this._InitComplete = true;
            Fragment recordEditFragment = this.getSupportFragmentManager()
                    .findFragmentById(R.id.frag_record_edit);

            if (recordEditFragment instanceof OnInsitializationCompleted
                    && recordEditFragment.isAdded())
                ((OnInsitializationCompleted) recordEditFragment).init(sender);
        }
    }

    /**
     * Calling init on this activity throws; it takes part only as the receiver of
     * onInitializationCompleted.
     */
    @Override
    public void init(Fragment sender)
    {
        throw new UnsupportedOperationException(
                getString(R.string.ex_unsupported_operation));
    }
}
