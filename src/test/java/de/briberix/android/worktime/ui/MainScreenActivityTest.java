package de.briberix.android.worktime.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import de.briberix.android.worktime.R;
import de.briberix.android.worktime.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class MainScreenActivityTest {
	@Test
	public void opensWithSeededProjectStartButtonAndChangeLog() {
		MainScreenActivity activity = TestSupport.start(MainScreenActivity.class, null);

		Spinner projects = (Spinner) activity.findViewById(R.id.sel_items);
		assertEquals("Default project", ((TextView) projects.getSelectedView().findViewById(R.id.line1)).getText().toString());
		assertEquals(activity.getString(R.string.cmd_start), ((Button) activity.findViewById(R.id.cmd_start_end)).getText().toString());

		Dialog changeLog = ShadowDialog.getLatestDialog();
		assertTrue(changeLog != null && changeLog.isShowing());
	}
}
