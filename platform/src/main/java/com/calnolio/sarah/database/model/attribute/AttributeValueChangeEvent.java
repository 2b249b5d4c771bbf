/*
 * An event signalling that an attributable's attribute values changed, published under the single
 * attribute value notification key. Equality and hashing use only the object ID, so two events for
 * the same attributable are equal, whichever attributable instance they hold.
 */
package com.calnolio.sarah.database.model.attribute;

import com.calnolio.identifiable.database.notification.ModelEvent;

import org.jetbrains.annotations.NotNull;

/**
 * The attribute values of an attributable changed.
 */
public class AttributeValueChangeEvent extends ModelEvent {

	/**
	 * Transient, so Java serialization skips it; the object ID below is kept, and equality rests
	 * on it alone.
	 */
	private final transient Attributable attributable;
	private final long attributableOID;

	public AttributeValueChangeEvent(@NotNull Attributable attributable) {
		super(AttributeValueNotificationKey.instance);
		this.attributable = attributable;
		this.attributableOID = attributable.getObjectID();
	}

	@NotNull
	public Attributable getAttributable() {
		return attributable;
	}

	public long getAttributableOID() {
		return attributableOID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AttributeValueChangeEvent && ((AttributeValueChangeEvent) o).attributableOID == attributableOID;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(attributableOID);
	}
}
