package com.calnolio.fi_api.datalevel;

import com.calnolio.fi_api.common.Ref;

/**
 * A reference to a data level (the actual values or a planning).
 */
public abstract class DataLevelRef extends Ref {

	public static final com.calnolio.base.scotty.BeamInfo<DataLevelRef> BEAM_INFO = com.calnolio.base.scotty.BeamInfo.of(DataLevelRef.class, 779, 5813);

	private static final long serialVersionUID = 1L;

	protected DataLevelRef(long oid) {
		super(oid);
	}
}
