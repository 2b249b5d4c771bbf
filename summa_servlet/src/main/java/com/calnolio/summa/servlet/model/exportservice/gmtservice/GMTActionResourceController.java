/*
 * Registers the GMT values action: it names the request parameters it requires, gives a sample
 * URL, and builds the request object for each call.
 */
package com.calnolio.summa.servlet.model.exportservice.gmtservice;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

public class GMTActionResourceController extends ActionResourceControllerDelegate {
	
	/**
	 * Both names must be present in an incoming request for it to be accepted.
	 */
	private static final String[] REQUIRED_PARAMETERS = new String[] { "database", "action" };
	/**
	 * A sample URL that shows the expected action and database parameters.
	 */
	private static final String URL_PATTERN = "http://server:port/action/action=GMT.getValues&database=databasename";
	
	@Override
	public String[] getRequiredParameters() {
		return REQUIRED_PARAMETERS;
	}
	
	@Override
	public String getURLPatternString() {
		return URL_PATTERN;
	}
	
	@Override
	public GMTValuesActionRequest doGetActionRequest(ActionAccessRequest request, boolean zipSupported) {
		// Hands on the caller's Kerberos support and whether zipped output is allowed. The
		// database name is not read here.
		return new GMTValuesActionRequest(request.getKerberosSupport(), zipSupported);	
	}
}
