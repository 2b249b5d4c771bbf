package com.calnolio.changeevent.server;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * A value recorded with a change event (a name, a target, a rate ...). The key tells the kind;
 * it and the persistent value are what is stored, and a converter rebuilds the parameter from
 * them. In the report, each kind is a column.
 */
public abstract class ChangeEventParameter {

	private final int key;

	protected ChangeEventParameter(int key) {
		this.key = key;
	}

	public int getKey() {
		return key;
	}

	/** The header of the report column of this kind. */
	@NotNull
	public abstract Data getColumnHeader();

	/** Whether the value is the object id of an object (shown by its name). */
	public abstract boolean isObjectIDValue();

	/** Tells the report column of this kind from the others. */
	public abstract Object getColumnKey();

	/** The value shown in the report. */
	public abstract Object getValue();

	/** The value as stored text; the string constructor of the kind reads it back. */
	protected abstract String getPersistentValue();

	public PersistentChangeEventParameter toPersistent() {
		return new PersistentChangeEventParameter(key, getPersistentValue());
	}

	@Override
	public String toString() {
		return key + "=" + getPersistentValue();
	}
}
