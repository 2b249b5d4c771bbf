package com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration;

import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;

import org.jetbrains.annotations.NotNull;

/**
 * The element takes its value from a system variable of the execution.
 */
public class SystemVariableValueSourceConfiguration extends ValueSourceConfiguration {

	@NotNull
	@Override
	public ValueSourceCapable.ValueSource getValueSource() {
		return ValueSourceCapable.ValueSource.Systemvariable;
	}
}
