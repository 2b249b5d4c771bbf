/*
 * Singleton REST resource whose only instance sits directly under the current SummaRoot at a fixed
 * path segment.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.summa.database.model.SummaRoot;

import ln.base_data.text.URIPathSegment;

import calnolio.api.rest.Resource;

public enum PlanningTimeLevelRestSynchronizer implements Resource {
	INSTANCE;

	@Override
	public final URIPathSegment getPathSegment() {
		return pathSegment;
	}
	
	private final URIPathSegment pathSegment = URIPathSegment.valueOf("ZU");

	@Override
	public Resource getParentResource() {
		return SummaRoot.current();
	}
	
	

}
