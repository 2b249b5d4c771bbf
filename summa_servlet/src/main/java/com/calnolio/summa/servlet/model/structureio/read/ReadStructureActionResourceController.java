/*
 * Maps a readElement action to a ReadStructureActionRequest and holds the version string that
 * ReadFactsActionService compares against any version parameter.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

public class ReadStructureActionResourceController extends ActionResourceControllerDelegate {

	private static final String[] requiredParameters = new String[] {
		"database",
		"action"
	};
	
	private static final String urlPattern = "http://server:port/action/action=readElement&database=databasename";
	
	/**
	 * The only version value ReadFactsActionService accepts; any other version given fails that
	 * request.
	 */
	public static final String CURRENT_VERSION = "1";
	
	@Override
	public String[] getRequiredParameters() {
		// Returns a copy so callers cannot change the static list.
		return requiredParameters.clone();
	}

	@Override
	public String getURLPatternString() {
		return urlPattern;
	}

	@Override
	protected ActionRequest doGetActionRequest(ActionAccessRequest accessRequest, boolean keepAlive) {
		return new ReadStructureActionRequest(accessRequest, keepAlive);
	}

}
