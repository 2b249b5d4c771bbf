package com.calnolio.common.dom.dashboard.elements;


import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMEditController;
import com.calnolio.common.dom.script.elements.Script;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;

/**
 * The root of a dashboard document: a script whose elements are shown as a user interface.
 */
public class Dashboard extends Script {

	public Dashboard() {
	}

	public Dashboard(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/**
	 * Makes the styles of the elements be resolved anew the next time the dashboard is shown. The
	 * target panel resolves them on each display and keeps none, so there is nothing to drop.
	 */
	public void invalidateStyleCache() {
	}

	@NotNull
	@Override
	public Data getTypeName() {
		return UIName.DE("Dashboard");
	}

	/** The dashboard root has no properties of its own. */
	@Override
	public DOMEditController getEditController() {
		return DOMEditController.NO_PROPERTIES;
	}

	/** Dashboards read on the server have no detail panel. */
	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options) {
		throw new UnsupportedOperationException("no detail panel for the dashboard root");
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.NIL;
	}
}
