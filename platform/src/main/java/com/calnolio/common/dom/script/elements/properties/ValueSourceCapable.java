package com.calnolio.common.dom.script.elements.properties;

/**
 * An element whose value comes from a source: given in the element itself or taken from another
 * (referenced) element.
 */
public interface ValueSourceCapable {

	/** Where the value comes from (the element's property "valueSource"). */
	enum ValueSource {
		Static, Reference
	}

	ValueSource getValueSource();
}
