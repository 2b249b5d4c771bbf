/*
 * Abstract, serializable node for script containers that form a tree. Each node has a fixed object
 * ID and a parent reference. Subclasses supply the name, the parent accessor and the iteration.
 */
package com.calnolio.summa.shared.etl.fsa;

import java.io.Serializable;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractScriptContainer implements Iterable<AbstractScriptContainer>, Serializable {

	private final long objectID;
	/**
	 * This field is protected and not final, so subclasses can relink it. Because getParent is
	 * abstract, subclasses decide whether to return this field.
	 */
	protected AbstractScriptContainer parent;

	public AbstractScriptContainer(long objectID, AbstractScriptContainer parent) {
		this.objectID = objectID;
		this.parent = parent;
	}

	/**
	 * Returns the object ID of this container.
	 */
	public long getObjectID() {
		return objectID;
	}

	@NotNull
	public abstract NameData getName();

	@Nullable
	public abstract AbstractScriptContainer getParent();
}
