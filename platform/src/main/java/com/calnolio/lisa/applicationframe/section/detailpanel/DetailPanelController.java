package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.util.List;

/**
 * Decides which sections the detail panel shows for the object chosen in the explorer, and sets
 * up their models.
 */
public interface DetailPanelController {

	/** The section classes for the object, in display order; empty or null for none. */
	List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object);

	/**
	 * Called with each model before its data is loaded.
	 *
	 * @param selectionChanged true when another object was chosen, false on a reload of the same
	 */
	void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged);
}
