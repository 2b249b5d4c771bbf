package com.calnolio.fi_api.datalevel;

import com.calnolio.base.time.MonthOfYearInterval;
import com.calnolio.fi_api.common.Ref;
import com.calnolio.fi_api.common.Referenceable;

import org.jetbrains.annotations.NotNull;

/**
 * A data level (the actual values, or a planning version) with its name and the months it
 * covers.
 */
public interface DataLevel extends Referenceable<Ref> {

	@NotNull
	String name();

	@NotNull
	MonthOfYearInterval interval();
}
