package com.calnolio.common.dom.dashboard;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;
import com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.ValueSourceConfiguration;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * An element other elements can take their value from; it may itself take it from another one.
 */
public abstract class DashboardReferenceElement extends ScriptElement {

	protected DashboardReferenceElement() {
	}

	protected DashboardReferenceElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@NotNull
	public abstract ValueSourceConfiguration getValueSourceConfiguration();
}
