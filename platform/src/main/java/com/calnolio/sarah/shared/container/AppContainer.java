package com.calnolio.sarah.shared.container;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.num.Int32;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An app as the client sees it: its blueprint and its module databases by alias.
 */
public final class AppContainer implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final IdentifiableView blueprint;
	private final Map<Name, Int32> moduleMap;

	/** A new app of the blueprint, without module databases yet. */
	public AppContainer(@Nullable IdentifiableView blueprint) {
		this(blueprint, Collections.emptyMap());
	}

	public AppContainer(@Nullable IdentifiableView blueprint, @NotNull Map<Name, Int32> moduleMap) {
		this.blueprint = blueprint;
		this.moduleMap = new LinkedHashMap<>(moduleMap);
	}

	/** Null for a legacy app without blueprint. */
	@Nullable
	public IdentifiableView getBlueprint() {
		return blueprint;
	}

	@NotNull
	public Map<Name, Int32> getModuleMap() {
		return Collections.unmodifiableMap(moduleMap);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof AppContainer && Objects.equals(((AppContainer) o).blueprint, blueprint)
				&& ((AppContainer) o).moduleMap.equals(moduleMap);
	}

	@Override
	public int hashCode() {
		return Objects.hash(blueprint, moduleMap);
	}
}
