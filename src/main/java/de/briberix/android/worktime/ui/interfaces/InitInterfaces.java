package de.briberix.android.worktime.ui.interfaces;

/**
 * 
 *	Contains interfaces, that indicate an init-event of some entity on some ui-fragments.
 *
 */
@SuppressWarnings("unused")
public class InitInterfaces implements ISelected{

	/**
	 * Each nested interface narrows IOnInit to one entity type; implementing ISelected only makes
	 * its constants visible here.
	 */
	public interface OnProjectInit extends IOnInit{}
	public interface OnReportTypeInit extends IOnInit{}
	public interface OnReportInit extends IOnInit{} 
	public interface OnTimeTypeInit extends IOnInit{}
	public interface OnTemplateReportInit extends IOnInit{ }
	public interface OnDynamicValueInit extends IOnInit{ }
	
}
