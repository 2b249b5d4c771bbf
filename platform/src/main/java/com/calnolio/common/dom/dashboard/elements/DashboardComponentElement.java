package com.calnolio.common.dom.dashboard.elements;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * An element of a dashboard that is shown to the user (a panel or a widget on it).
 */
public abstract class DashboardComponentElement extends ScriptElement {

	protected DashboardComponentElement() {
	}

	protected DashboardComponentElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
