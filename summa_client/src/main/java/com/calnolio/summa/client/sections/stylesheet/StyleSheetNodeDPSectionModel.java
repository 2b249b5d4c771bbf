package com.calnolio.summa.client.sections.stylesheet;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;

public class StyleSheetNodeDPSectionModel extends DefaultDPSectionModel {

	/**
	 * The fixed object ID check overrides the superclass mode, and every other node keeps the
	 * inherited mode.
	 */
	@Override
	public DPSectionModel.DPSectionMode getDPSectionMode() {
		// the style sheet with this object id is always read only
		if (getCurrentExplorerNode().getObjectID() == 4552) {
			return DPSectionModel.DPSectionMode.READ_ACCESS;
		}
		
		return super.getDPSectionMode();
	}
}
