package com.calnolio.identifiable.shared.misc;

import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.SectionNavigationPoint;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * Points to the object with the given ID in the section with the given key.
 */
public class ObjectIDNavigationPoint extends SectionNavigationPoint {

	private static final long serialVersionUID = 1L;

	private final long objectID;

	public ObjectIDNavigationPoint(@NotNull String sectionKey, @NotNull NameData name, long objectID) {
		super(sectionKey, name);
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	@NotNull
	@Override
	public InternalURL getInternalURL() {
		InternalURL url = InternalURL.create(getSectionKey());
		url.putObjectID(objectID);
		return url;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && objectID == ((ObjectIDNavigationPoint) o).objectID;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Long.hashCode(objectID);
	}
}
