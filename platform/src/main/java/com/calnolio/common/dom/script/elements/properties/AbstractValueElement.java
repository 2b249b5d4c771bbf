package com.calnolio.common.dom.script.elements.properties;

import com.calnolio.common.dom.base.node.DOMImportExportHandler;
import com.calnolio.common.dom.script.elements.ScriptElement;

import ln.xml.LNElement;

/**
 * A variable of a script: an element holding a value, which may be kept (per user or for all
 * users) between executions.
 */
public abstract class AbstractValueElement extends com.calnolio.common.dom.dashboard.DashboardReferenceElement implements ValueSourceCapable {

	public static final String VALUE_SOURCE = "valueSource";
	/** The element ID of the element the value is taken from (where the value source is a reference). */
	public static final String REFERENCE = "reference";
	public static final String LOAD_AND_SAVE_VALUES = "loadAndSaveValues";
	public static final String LOAD_AND_SAVE_VALUES_PER_USER = "loadAndSaveValuesPerUser";

	protected AbstractValueElement() {
	}

	protected AbstractValueElement(DOMImportExportHandler importExportHandler, LNElement element) {
		super(importExportHandler, element);
	}

	@Override
	public ValueSource getValueSource() {
		String value = getProperty(VALUE_SOURCE);
		for (ValueSource source : ValueSource.values()) {
			if (source.name().equals(value)) {
				return source;
			}
		}
		return ValueSource.Static;
	}

	@Override
	public com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.ValueSourceConfiguration getValueSourceConfiguration() {
		if (getValueSource() == ValueSource.Reference) {
			ScriptElement reference = resolveReference(REFERENCE);
			return new com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.ReferenceValueSourceConfiguration(
					reference instanceof com.calnolio.common.dom.dashboard.DashboardReferenceElement
							? (com.calnolio.common.dom.dashboard.DashboardReferenceElement) reference : null);
		}
		if (getValueSource() == ValueSource.Systemvariable) {
			return new com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.SystemVariableValueSourceConfiguration();
		}
		return new com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.StaticValueSourceConfiguration();
	}

	/** Whether the value is kept between executions. */
	public boolean isLoadAndSaveValues() {
		return getBooleanProperty(LOAD_AND_SAVE_VALUES, false);
	}

	/** Whether a kept value is kept for each user on his own. */
	public boolean isLoadAndSaveValuesPerUser() {
		return getBooleanProperty(LOAD_AND_SAVE_VALUES_PER_USER, false);
	}
}
