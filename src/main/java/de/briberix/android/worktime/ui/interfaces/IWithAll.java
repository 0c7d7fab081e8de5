/*
 * Lets a caller switch a component's with-all mode on or off.
 */
package de.briberix.android.worktime.ui.interfaces;

public interface IWithAll {
	public void setWithAll(boolean withAll);
}
