package com.calnolio.fi_api.group;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Which consolidation scopes a scope list request asks for: those of one group, or all scopes if
 * no group is given.
 */
public final class ConsolidationScopeRetrievalOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	@Nullable
	private final GroupRef groupRef;

	public ConsolidationScopeRetrievalOptions(@Nullable GroupRef groupRef) {
		this.groupRef = groupRef;
	}

	@Nullable
	public GroupRef getGroupRef() {
		return groupRef;
	}
}
