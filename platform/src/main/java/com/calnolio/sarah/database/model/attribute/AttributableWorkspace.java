package com.calnolio.sarah.database.model.attribute;

import java.util.Iterator;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A workspace whose elements are attributables of one dimension; the attribute views list them.
 */
public interface AttributableWorkspace extends Identifiable {

	@NotNull
	AttributableDimensionType getAttributableDimensionType();

	/** The name of the workspace as shown in the attribute views. */
	@NotNull
	Data getAttributableWorkspaceName();

	@NotNull
	Iterator<? extends Attributable> getAllAttributables();

	/** Whether the attribute values of the elements may be changed. */
	default boolean isAttributableUpdatable() {
		return true;
	}
}
