package com.calnolio.fi_api.organizationelement;

import com.calnolio.base.scotty.BeamId;
import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an element of the organization hierarchy. Each kind of element has its own ref
 * class with its own beam id, by which lookups dispatch.
 */
public abstract class OrganizationElementRef extends Ref {

	private static final long serialVersionUID = 1L;

	protected OrganizationElementRef(long oid) {
		super(oid);
	}

	/**
	 * The beam id of the ref's class.
	 */
	@NotNull
	public abstract BeamId beamId();
}
