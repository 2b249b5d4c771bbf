package com.calnolio.common.dom.script.elements.tasks.pipeline;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.tasks.TaskableElement;

import java.util.List;

import ln.xml.LNElement;

/**
 * A task that passes the rows of a data provider through transformers: its children are the
 * pipeline's entries, in order, the data provider first.
 */
public class PipelineElement extends TaskableElement {

	public PipelineElement() {
	}

	public PipelineElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	/** The entries of the pipeline, in order. */
	public List<PipelineEntryElement> getEntries() {
		return getChildElements(PipelineEntryElement.class);
	}
}
