package com.calnolio.identifiable.database.model;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * An identifiable whose name the name manager keeps in the index of its namespace, so that it
 * can be found by name.
 */
public interface ManagedNameIdentifiable extends Identifiable {

	/** The namespace the name is unique in. */
	String getNamespace();

	/** The name the manager keeps, empty where this object has none to keep. */
	@NotNull
	default Optional<@NotNull String> getOptionalNameToManage() {
		return Optional.of(getNameAsString());
	}
}
