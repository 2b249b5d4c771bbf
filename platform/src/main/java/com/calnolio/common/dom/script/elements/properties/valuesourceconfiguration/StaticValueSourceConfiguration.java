/*
 * Marks a value held by the element itself; AbstractValueElement also falls back to it when
 * valueSource is missing or unknown.
 */
package com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration;

import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;

import org.jetbrains.annotations.NotNull;

/**
 * The element holds its value itself.
 */
public class StaticValueSourceConfiguration extends ValueSourceConfiguration {

	@NotNull
	@Override
	public ValueSourceCapable.ValueSource getValueSource() {
		return ValueSourceCapable.ValueSource.Static;
	}
}
