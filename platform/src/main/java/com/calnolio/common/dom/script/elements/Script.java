package com.calnolio.common.dom.script.elements;

import com.calnolio.common.dom.base.node.AbstractDOMNode;
import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * The root node of a script document; its children are the script's elements.
 */
public abstract class Script extends AbstractDOMNode
{
	protected Script()
	{
	}


	protected Script(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
	}
}
