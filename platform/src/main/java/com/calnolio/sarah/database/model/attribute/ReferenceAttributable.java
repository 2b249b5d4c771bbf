package com.calnolio.sarah.database.model.attribute;

import org.jetbrains.annotations.Nullable;

/**
 * An element that stands for another one (e.g. a reference to it) and shows that element's attributes.
 */
public interface ReferenceAttributable {

	/** The element whose attributes this one shows; null where it refers to none. */
	@Nullable
	Attributable getAttributable();
}
