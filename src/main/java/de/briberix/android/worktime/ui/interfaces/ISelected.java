/*
 * Shared constants: negative sentinel ids meaning all, none or undefined selection, and key names
 * for single and array ids and positions.
 */
package de.briberix.android.worktime.ui.interfaces;

public interface ISelected {
	public static final long ALL_SELECTED 	= -100L;
	public static final long NONE_SELECTED	= -200L;
	public static final long NOT_DEFINIED	= -1000L;
	
	public static final String ID_KEY				= "id";
	public static final String ID_ARRAY_KEY		 	= "ids";
	public static final String POSITION_KEY 		= "position";
	public static final String POSITION_ARRAY_KEY 	= "positions";
	
}
