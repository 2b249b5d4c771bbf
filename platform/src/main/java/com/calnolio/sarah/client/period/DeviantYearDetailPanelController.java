package com.calnolio.sarah.client.period;

import com.calnolio.sarah.client.tree.TreeSectionDetailPanelController;

/**
 * The detail panel of the accounting years: the sections the server names for the chosen period
 * model.
 */
public class DeviantYearDetailPanelController extends TreeSectionDetailPanelController {

	public DeviantYearDetailPanelController() {
		super(-1L);
	}
}
