package com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration;

import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;

import org.jetbrains.annotations.NotNull;

/**
 * Where an element takes its value from (see {@link ValueSourceCapable.ValueSource}).
 */
public abstract class ValueSourceConfiguration {

	@NotNull
	public abstract ValueSourceCapable.ValueSource getValueSource();
}
