/*
 * Maps a deleteFacts action to a DeleteFactsActionRequest and declares database and action as the
 * required parameters; category and id are checked later by DeleteFactsActionService, not here.
 */
package com.calnolio.summa.servlet.model.structureio.delete;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

public class DeleteFactsActionResourceController extends
		ActionResourceControllerDelegate {
	
	private static final String[] requiredParameters = new String[] {
		"database",
		"action"
	};
	
	private static final String urlPattern = "http://server:port/action/action=deleteFacts&database=databasename";
	
	@Override
	public String[] getRequiredParameters() {
		// Hands out a copy, so a caller that edits the array leaves the shared static list
		// unchanged.
		return requiredParameters.clone();
	}
	
	@Override
	public String getURLPatternString() {
		return urlPattern;
	}
	
	@Override
	protected ActionRequest doGetActionRequest(ActionAccessRequest accessRequest, boolean keepAlive) {
		return new DeleteFactsActionRequest(accessRequest, keepAlive);
	}
	
}
