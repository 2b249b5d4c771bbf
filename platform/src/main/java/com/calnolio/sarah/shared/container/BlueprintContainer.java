package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import org.jetbrains.annotations.NotNull;

/**
 * A blueprint chosen for an app slot of an owner: the identifier tells which existing app the
 * entry stands for (its position when the list was sent); entries for new apps get an identifier
 * past the end of that list.
 */
public final class BlueprintContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int identifier;
	private final IdentifiableView blueprint;

	public BlueprintContainer(int identifier, @NotNull IdentifiableView blueprint) {
		this.identifier = identifier;
		this.blueprint = Objects.requireNonNull(blueprint);
	}

	public int getIdentifier() {
		return identifier;
	}

	@NotNull
	public IdentifiableView getBlueprint() {
		return blueprint;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BlueprintContainer && ((BlueprintContainer) o).identifier == identifier
				&& ((BlueprintContainer) o).blueprint.getObjectID() == blueprint.getObjectID();
	}

	@Override
	public int hashCode() {
		return 31 * identifier + Long.hashCode(blueprint.getObjectID());
	}
}
