package com.calnolio.fi_api.group;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.calnolio.fi_api.datalevel.DataLevelRef;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What part of the consolidation history of a group is asked for: the group, the data level and
 * optionally the consolidation scopes (all scopes if none are given).
 */
public final class GroupHistoryRetrievalOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final GroupRef groupRef;
	@NotNull
	private final DataLevelRef dataLevelRef;
	@Nullable
	private final Set<ConsolidationScopeRef> scopes;

	public GroupHistoryRetrievalOptions(@NotNull GroupRef groupRef, @NotNull DataLevelRef dataLevelRef,
			@Nullable Iterable<? extends ConsolidationScopeRef> scopes) {
		this.groupRef = Objects.requireNonNull(groupRef, "groupRef");
		this.dataLevelRef = Objects.requireNonNull(dataLevelRef, "dataLevelRef");
		if (scopes == null) {
			this.scopes = null;
		}
		else {
			Set<ConsolidationScopeRef> copy = new LinkedHashSet<>();
			scopes.forEach(copy::add);
			this.scopes = java.util.Collections.unmodifiableSet(copy);
		}
	}

	@NotNull
	public GroupRef getGroupRef() {
		return groupRef;
	}

	@NotNull
	public DataLevelRef getDataLevelRef() {
		return dataLevelRef;
	}

	/**
	 * Whether the history of the scope is asked for.
	 */
	public boolean includesScope(@NotNull ConsolidationScopeRef scope) {
		return scopes == null || scopes.contains(scope);
	}
}
