package com.calnolio.common.dom.script.elements.tasks;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * An element of a script that can be run as a task (e.g. the action before a dashboard is shown).
 */
public abstract class TaskableElement extends ScriptElement {

	protected TaskableElement() {
	}

	protected TaskableElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}
}
