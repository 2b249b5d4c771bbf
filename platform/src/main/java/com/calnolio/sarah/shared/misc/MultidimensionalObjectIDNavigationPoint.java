package com.calnolio.sarah.shared.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Points to an object of a multidimensional tree section as seen with the given element chosen
 * in each dimension.
 */
public class MultidimensionalObjectIDNavigationPoint extends ObjectIDNavigationPoint {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final Map<TreeDimension, IdentifiableView> dimensions;

	public MultidimensionalObjectIDNavigationPoint(@NotNull String sectionKey, @NotNull NameData name, long objectID,
			@NotNull Map<TreeDimension, IdentifiableView> dimensions) {
		super(sectionKey, name, objectID);
		this.dimensions = dimensions.isEmpty() ? new EnumMap<>(TreeDimension.class) : new EnumMap<>(dimensions);
	}

	/** The element chosen in each dimension. */
	@NotNull
	public Map<TreeDimension, IdentifiableView> getDimensions() {
		return Collections.unmodifiableMap(dimensions);
	}

	/** The URL of the object, with the ID of the element of each dimension. */
	@NotNull
	@Override
	public InternalURL getInternalURL() {
		InternalURL url = super.getInternalURL();
		for (Map.Entry<TreeDimension, IdentifiableView> entry : dimensions.entrySet()) {
			url.put("dim_" + entry.getKey().name(), Long.toString(entry.getValue().getObjectID()));
		}
		return url;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && dimensions.equals(((MultidimensionalObjectIDNavigationPoint) o).dimensions);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + dimensions.hashCode();
	}
}
