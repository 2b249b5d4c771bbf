/*
 * Records a reference as the value source together with the element it resolves to;
 * AbstractValueElement builds it, passing null when the reference resolves to no
 * DashboardReferenceElement.
 */
package com.calnolio.common.dom.script.elements.properties.valuesourceconfiguration;

import com.calnolio.common.dom.dashboard.DashboardReferenceElement;
import com.calnolio.common.dom.script.elements.properties.ValueSourceCapable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The element takes its value from another element (null where the reference leads nowhere).
 */
public class ReferenceValueSourceConfiguration extends ValueSourceConfiguration {

	@Nullable
	private final DashboardReferenceElement referenceElement;

	public ReferenceValueSourceConfiguration(@Nullable DashboardReferenceElement referenceElement) {
		this.referenceElement = referenceElement;
	}

	@Nullable
	public DashboardReferenceElement getReferenceElement() {
		return referenceElement;
	}

	@NotNull
	@Override
	public ValueSourceCapable.ValueSource getValueSource() {
		// Always Reference, even when the referenced element is null, so callers check
		// getReferenceElement separately.
		return ValueSourceCapable.ValueSource.Reference;
	}
}
