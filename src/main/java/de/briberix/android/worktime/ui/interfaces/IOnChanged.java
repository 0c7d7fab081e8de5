/*
 * Change callback from a fragment, given one id and position or arrays of both.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.support.v4.app.Fragment;

public interface IOnChanged {
	void onChanged(Fragment caller,long id, int position); 
	void onChanged(Fragment caller,long[] id, int[] position);
}
