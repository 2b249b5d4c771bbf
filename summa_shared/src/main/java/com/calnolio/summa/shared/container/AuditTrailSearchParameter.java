/*
 * Search parameter for an object-ID search with the fixed key 4400 that also carries the time
 * level object ID given at construction.
 */
package com.calnolio.summa.shared.container;

import com.calnolio.lisa.util.SearchContext;

@SuppressWarnings("WeakerAccess")
public class AuditTrailSearchParameter extends SearchContext.ObjectIDSearchParameter {

	public AuditTrailSearchParameter(long timeLevelOID) {
		// key of the search parameter
		super(4400L);
		this.timeLevelOID = timeLevelOID;
	}

	public long getTimeLevelOID() {
		return timeLevelOID;
	}

	private final long timeLevelOID;
}
