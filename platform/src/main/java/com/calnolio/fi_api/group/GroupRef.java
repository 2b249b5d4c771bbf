/*
 * Typed, serializable reference to a group by object id, created only through of. It also
 * publishes a BEAM_INFO descriptor for its class.
 */
package com.calnolio.fi_api.group;

import com.calnolio.fi_api.common.Ref;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a group (corporate group) of the consolidation.
 */
public final class GroupRef extends Ref {

	public static final com.calnolio.base.scotty.BeamInfo<GroupRef> BEAM_INFO = com.calnolio.base.scotty.BeamInfo.of(GroupRef.class, 779, 5814);

	private static final long serialVersionUID = 1L;

	private GroupRef(long oid) {
		super(oid);
	}

	@NotNull
	public static GroupRef of(long oid) {
		return new GroupRef(oid);
	}
}
