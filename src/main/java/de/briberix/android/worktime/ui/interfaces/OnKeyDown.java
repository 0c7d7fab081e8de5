/*
 * Passes on a key code and KeyEvent and returns a boolean result.
 */
package de.briberix.android.worktime.ui.interfaces;

import android.view.KeyEvent;

public interface OnKeyDown {
	public boolean onKeyDown(int keyCode, KeyEvent event);
}
