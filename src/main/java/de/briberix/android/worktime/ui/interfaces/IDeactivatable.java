/*
 * Lets a fragment switch a target on or off, naming itself.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.support.v4.app.Fragment;

public interface IDeactivatable {
	public void setEnabled(Fragment caller,boolean enabled);
}
