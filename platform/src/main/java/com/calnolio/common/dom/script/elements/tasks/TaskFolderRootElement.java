package com.calnolio.common.dom.script.elements.tasks;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * The root folder of a script's tasks: the data providers, transformers and further tasks the
 * script executes.
 */
public class TaskFolderRootElement extends ScriptElement {

	public TaskFolderRootElement() {
	}

	public TaskFolderRootElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
