package com.calnolio.common.dom.script.elements.transformers;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;

import ln.xml.LNElement;

/**
 * A transformer that stands in a pipeline as one of its entries.
 */
public abstract class AbstractPipelineTransformerElement extends TransformerElement
{
	protected AbstractPipelineTransformerElement(OutputType outputType)
	{
		super(outputType);
	}


	protected AbstractPipelineTransformerElement(DOMImportExportHandler importExportHandler, LNElement element)
	{
		super(importExportHandler, element);
	}
}
