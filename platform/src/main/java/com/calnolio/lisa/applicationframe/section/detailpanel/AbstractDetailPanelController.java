package com.calnolio.lisa.applicationframe.section.detailpanel;

import java.util.List;

/**
 * Decides which sections the detail panel shows for the object chosen in the explorer, and sets
 * up their models.
 */
public abstract class AbstractDetailPanelController implements DetailPanelController {

	/**
	 * The section classes for the given object, in display order; empty or null for none.
	 */
	@Override
	public abstract List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object object);

	/**
	 * Called before the sections are shown with the model. By default nothing needs setting up.
	 *
	 * @param selectionChanged true when another object was chosen, false on a reload of the same
	 */
	@Override
	public void configureDPSectionModel(DPSectionModel dpSectionModel, boolean selectionChanged) {
	}
}
