package com.calnolio.fi_api.common;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an element of the financial model by its object id. The kind of element is
 * given by the subclass; two refs are equal if they are of the same class and have the same oid.
 */
public abstract class Ref implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The object id of the referenced element. */
	public final long oid;

	protected Ref(long oid) {
		this.oid = oid;
	}

	public final long oid() {
		return oid;
	}

	@Override
	public final boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && ((Ref) o).oid == oid;
	}

	@Override
	public final int hashCode() {
		return Long.hashCode(oid) * 31 + getClass().getName().hashCode();
	}

	@NotNull
	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + oid + ")";
	}
}
