package com.calnolio.common.dom.stylesheet.elements;


import org.jetbrains.annotations.NotNull;

import com.calnolio.common.dom.base.DOMUIContext;
import com.calnolio.common.dom.base.detailpanel.DOMDPSection;
import com.calnolio.common.dom.base.detailpanel.DOMDPSectionModel;
import com.calnolio.common.dom.base.detailpanel.DOMGUIController;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.base.section.DOMEditController;
import com.calnolio.common.dom.base.style.StyleableDOMRootNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.xml.LNElement;

/** The root of a style sheet document; its children are the styles. */
public class StyleSheet extends StyleableDOMRootNode {

	public StyleSheet() {
	}

	public StyleSheet(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@NotNull
	@Override
	public Data getTypeName() {
		return UIName.DE("Stylesheet");
	}

	/** The style sheet root has no properties of its own. */
	@Override
	public DOMEditController getEditController() {
		return DOMEditController.NO_PROPERTIES;
	}

	/** Style sheets read for reference have no detail panel. */
	@Override
	public DOMDPSection createDOMDPSection(DOMUIContext context, DOMDPSectionModel model, boolean forceReadOnly,
			DOMGUIController.Mode mode, DOMGUIController.Options... options) {
		throw new UnsupportedOperationException("no detail panel for the style sheet root");
	}

	@Override
	protected Symbol doGetSymbol() {
		return Symbol.NIL;
	}
}
