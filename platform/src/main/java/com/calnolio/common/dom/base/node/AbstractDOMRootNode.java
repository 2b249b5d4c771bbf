package com.calnolio.common.dom.base.node;

import ln.xml.LNElement;

/**
 * The root node of a document model: the node a document file is read into.
 */
public abstract class AbstractDOMRootNode extends AbstractDOMNode {

	protected AbstractDOMRootNode() {
	}

	protected AbstractDOMRootNode(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
