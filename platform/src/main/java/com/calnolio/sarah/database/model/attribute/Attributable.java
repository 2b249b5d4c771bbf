package com.calnolio.sarah.database.model.attribute;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import org.jetbrains.annotations.NotNull;

/**
 * A model element that user-defined attributes can be given values for; the dimension type tells
 * which attributes apply to it.
 */
public interface Attributable extends Identifiable {

	@NotNull
	AttributableDimensionType getAttributableDimensionType();
}
