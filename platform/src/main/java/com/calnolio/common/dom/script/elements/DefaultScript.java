package com.calnolio.common.dom.script.elements;


import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMEditController;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;

/**
 * The root of a script document of the script section: its children are the script's connections,
 * variables and its task folder.
 */
public class DefaultScript extends Script {

	public DefaultScript() {
	}

	public DefaultScript(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@NotNull
	@Override
	public Data getTypeName() {
		return UIName.DE("Skript");
	}

	/** The script root has no properties of its own. */
	@Override
	public DOMEditController getEditController() {
		return DOMEditController.NO_PROPERTIES;
	}

	/** The script root has no detail panel. */
	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options) {
		throw new UnsupportedOperationException("no detail panel for the script root");
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.NIL;
	}
}
