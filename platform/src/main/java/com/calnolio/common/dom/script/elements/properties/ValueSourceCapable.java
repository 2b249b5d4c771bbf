package com.calnolio.common.dom.script.elements.properties;

/**
 * An element whose value comes from a source: given in the element itself or taken from another
 * (referenced) element.
 */
public interface ValueSourceCapable {

	/** Where the value comes from (the element's property "valueSource"): the element, another element or a system variable. */
	enum ValueSource {
		Static, Reference, Systemvariable
	}

	ValueSource getValueSource();

	/** Where the value comes from, with the referenced element for a reference. */
	com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration.ValueSourceConfiguration getValueSourceConfiguration();

	ln.base_data.other.UUID getElementID();
}
