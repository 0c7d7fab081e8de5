package de.briberix.android.worktime.ui.interfaces;

/**
 * 
 *	Contains interfaces, that >indicate< a change of some entity on some ui-fragments.
 *
 */
@SuppressWarnings("unused")
public class ChangedInterfaces implements ISelected{

	/**
	 * Each nested interface narrows IOnChanged to one entity type, so an activity can implement
	 * several.
	 */
	public interface OnProjectChanged extends IOnChanged{}
	public interface OnReportTypeChanged extends IOnChanged{}
	public interface OnReportChanged extends IOnChanged{} 
	public interface OnTimeTypeChanged extends IOnChanged{}
	
}
