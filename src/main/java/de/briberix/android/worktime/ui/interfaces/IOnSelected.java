/*
 * Selection callback from a fragment, given one id and position or arrays of both.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.support.v4.app.Fragment;

public interface IOnSelected {
 void onSelected(Fragment caller,long id, int position);
 void onSelected(Fragment caller,long[] id, int[] position);
}
