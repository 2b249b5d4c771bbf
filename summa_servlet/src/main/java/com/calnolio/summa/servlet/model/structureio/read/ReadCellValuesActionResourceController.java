/*
 * Maps a readCellValues action to a ReadCellValuesActionRequest, requiring only the database and
 * action parameters and describing the expected URL shape.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionResourceControllerDelegate;

public class ReadCellValuesActionResourceController extends
		ActionResourceControllerDelegate {
	
	private static final String[] requiredParameters = new String[] {
		"database",
		"action"
	};
	
	private static final String urlPattern = "http://server:port/action/action=readCellValues&database=databasename";

	@Override
	public String[] getRequiredParameters() {
		// Returns the shared static array itself, so any change a caller makes to it applies to
		// all later lookups.
		return requiredParameters;
	}
	
	@Override
	public String getURLPatternString() {
		return urlPattern;
	}
	
	@Override
	protected ActionRequest doGetActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		return new ReadCellValuesActionRequest(accessRequest, keepAlive);
	}
	
}
