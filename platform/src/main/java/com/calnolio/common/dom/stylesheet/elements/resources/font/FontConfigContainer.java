package com.calnolio.common.dom.stylesheet.elements.resources.font;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/** A font a style sheet can use: its name and the ID of the resource holding the font file. */
public final class FontConfigContainer {

	private final String name;
	private final long resourceID;

	public FontConfigContainer(@NotNull String name, long resourceID) {
		this.name = name;
		this.resourceID = resourceID;
	}

	@NotNull
	public String getName() {
		return name;
	}

	public long getResourceID() {
		return resourceID;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FontConfigContainer)) {
			return false;
		}
		FontConfigContainer other = (FontConfigContainer) o;
		return resourceID == other.resourceID && name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, resourceID);
	}

	@Override
	public String toString() {
		return name + " (" + resourceID + ")";
	}
}
