package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.DOMUIContext;

import java.util.List;
import java.util.Set;

/**
 * Reads and writes the editable properties of a DOM node by name.
 */
public interface DOMEditController
{
	Set<String> getPropertyNames();


	boolean hasProperty(String property);


	Object getValue(DOMUIContext context, String property);


	/**
	 * Sets the property.
	 *
	 * @return the names of all properties whose value changed by this (empty when nothing changed)
	 */
	List<String> setValue(DOMUIContext context, String property, Object value);
}
