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

	@NotNull
	private ln.base_data.other.Symbol symbol = ln.base_data.other.Symbol.NIL;

	public ObjectIDNavigationPoint(@NotNull String sectionKey, @NotNull NameData name, long objectID) {
		super(sectionKey, name);
		this.objectID = objectID;
	}

	public long getObjectID() {
		return objectID;
	}

	/** The symbol shown with the point; NIL unless one is set. */
	@NotNull
	public ln.base_data.other.Symbol getSymbol() {
		return symbol;
	}

	/** Sets the symbol shown with the point and gives the point. */
	@NotNull
	public ObjectIDNavigationPoint setSymbol(@NotNull ln.base_data.other.Symbol symbol) {
		this.symbol = symbol;
		return this;
	}

	@NotNull
	@Override
	public InternalURL getInternalURL() {
		InternalURL url = InternalURL.create(getSectionKey());
		url.putObjectID(objectID);
		url.put(InternalURL.NAME_KEY, ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString(getName()));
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
