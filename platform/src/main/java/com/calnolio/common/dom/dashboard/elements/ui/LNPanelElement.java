package com.calnolio.common.dom.dashboard.elements.ui;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.dashboard.elements.DashboardComponentElement;

import ln.xml.LNElement;

/**
 * A panel of a dashboard: a page the dashboard shows, holding the widgets below it.
 */
public class LNPanelElement extends DashboardComponentElement {

	public LNPanelElement() {
	}

	public LNPanelElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
