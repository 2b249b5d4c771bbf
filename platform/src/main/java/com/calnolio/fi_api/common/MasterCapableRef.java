package com.calnolio.fi_api.common;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to an element that can be the master of dependent elements (e.g. of postings).
 */
public class MasterCapableRef extends Ref {

	private static final long serialVersionUID = 1L;

	public static final com.calnolio.base.scotty.BeamInfo<MasterCapableRef> BEAM_INFO =
			com.calnolio.base.scotty.BeamInfo.of(MasterCapableRef.class, 779, 5815);

	protected MasterCapableRef(long oid) {
		super(oid);
	}

	@NotNull
	public static MasterCapableRef of(long oid) {
		return new MasterCapableRef(oid);
	}
}
