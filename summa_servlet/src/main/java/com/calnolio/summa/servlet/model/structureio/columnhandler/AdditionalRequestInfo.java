/*
 * Carries optional extras for the read facts executors: an access request used to look up URL
 * properties and a set of extra output columns. NO_ADDITIONAL_INFO is a shared instance with no
 * request and an empty column set.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;

import java.util.Collections;
import java.util.Set;

/**
 * class to pass additional information through the read facts executors
 * 
 */
public class AdditionalRequestInfo {

	public static final AdditionalRequestInfo NO_ADDITIONAL_INFO = new AdditionalRequestInfo();

	private final ActionAccessRequest accessRequest;
	private final Set<String> additionalColumns;

	private AdditionalRequestInfo() {
		this.accessRequest = null;
		this.additionalColumns = Collections.emptySet();
	}
	
	
	
	public AdditionalRequestInfo(ActionAccessRequest accessRequest, Set<String> additionalColumns) {
		this.accessRequest = accessRequest;
		this.additionalColumns = additionalColumns;
	}
	
	public Set<String> getAdditionalColumnsForOutput() {
		return this.additionalColumns;
	}

	public String getURLPropertyValue(String propertyKey) {
		// With no access request, every property lookup yields null.
		return accessRequest == null ? null : accessRequest.getURLPropertyValue(propertyKey);
	}
}
