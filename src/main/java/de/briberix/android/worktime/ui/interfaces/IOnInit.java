/*
 * Init callback from a fragment, given one id and position or arrays of both.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.support.v4.app.Fragment;

public interface IOnInit {
	void onInit(Fragment caller,long id, int position);
	void onInit(Fragment caller,long[] id, int[] position);
}
