package com.calnolio.common.dom.base.style;

import com.calnolio.common.dom.base.node.AbstractDOMRootNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * The root of a document that style sheets can be applied to (a style sheet, a script or a
 * dashboard).
 */
public abstract class StyleableDOMRootNode extends AbstractDOMRootNode {

	protected StyleableDOMRootNode() {
	}

	protected StyleableDOMRootNode(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
