/*
 * Nests empty interfaces extending IOnSelected, one per selectable entity, so a host implementing
 * several can tell selection events apart by type.
 */
package de.briberix.android.worktime.ui.interfaces;

/**
 * 
 *	Contains interface definitions, that indicate an selected entity on android-fragments. 
 *
 */
@SuppressWarnings("unused")
public class SelectedInterfaces implements ISelected{

	public interface OnProjectSelected extends IOnSelected{}
	public interface OnReportTypeSelected extends IOnSelected{}

	public interface OnReportSelected extends IOnSelected{}

	//FILTER-Definitions
	public interface OnWorkTimeDefinitionSelected extends IOnSelected{}
	public interface OnTimeTypeSelected extends IOnSelected{}
	public interface OnPauseDefinitionSelected extends IOnSelected{}

	//SELECT-Reportset
	public interface OnTemplateReportSelectSelected extends IOnSelected{ }
	
	/**
	 * Adds no methods; listeners receive the same single and array onSelected forms.
	 */
	public interface OnDynamicValueSelectSelected extends IOnSelected{ }
	
	
}
