/*
 * Maps a readComments action to a ReadCommentsActionRequest; unlike the other read controllers
 * shown, it lists category among the required parameters.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

public class ReadCommentsActionResourceController extends
		ActionResourceControllerDelegate {
	
	private static final String[] requiredParameters = new String[] {
		"database",
		"action",
		"category"
	};
	
	private static final String urlPattern = "http://server:port/action/action=readComments&database=databasename&category=mnemonic";
	
	@Override
	public String[] getRequiredParameters() {
		// Returns the shared static array itself rather than a copy, so edits made by a caller
		// persist.
		return requiredParameters;
	}
	
	@Override
	public String getURLPatternString() {
		return urlPattern;
	}
	
	@Override
	protected ActionRequest doGetActionRequest(
			ActionAccessRequest accessRequest, boolean keepAlive) {
		return new ReadCommentsActionRequest(accessRequest, keepAlive);
	}
	
}
