/*
 * Two callbacks, init and onInitializationCompleted, each naming the calling fragment.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.support.v4.app.Fragment;

public interface OnInsitializationCompleted {
	public void init(Fragment caller);
	public void onInitializationCompleted(Fragment caller);
}
