package com.calnolio.common.dom.base.section;

import com.calnolio.common.dom.base.DOMUIContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Reads and writes the editable properties of a DOM node by name.
 */
public interface DOMEditController
{
	/** The edit controller of a node without properties of its own (a document's root). */
	DOMEditController NO_PROPERTIES = new DOMEditController()
	{
		@Override
		public Set<String> getPropertyNames()
		{
			return Collections.emptySet();
		}

		@Override
		public boolean hasProperty(String property)
		{
			return false;
		}

		@Override
		public Object getValue(DOMUIContext context, String property)
		{
			throw new IllegalArgumentException("no property " + property);
		}

		@Override
		public List<String> setValue(DOMUIContext context, String property, Object value)
		{
			throw new IllegalArgumentException("no property " + property);
		}
	};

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
