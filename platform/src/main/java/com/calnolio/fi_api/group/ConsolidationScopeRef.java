/*
 * Typed reference to a consolidation scope that wraps an oid; the private constructor makes
 * outside callers create instances through of.
 */
package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a consolidation scope (consolidation area).
 */
public final class ConsolidationScopeRef extends Ref {

	private static final long serialVersionUID = 1L;

	private ConsolidationScopeRef(long oid) {
		super(oid);
	}

	@NotNull
	public static ConsolidationScopeRef of(long oid) {
		return new ConsolidationScopeRef(oid);
	}
}
