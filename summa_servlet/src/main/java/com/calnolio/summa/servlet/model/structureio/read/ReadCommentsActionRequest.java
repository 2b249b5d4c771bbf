/*
 * Reuses the read-facts request unchanged but routes it to ReadCommentsActionService, so comments
 * are read through the read-facts path.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

public class ReadCommentsActionRequest extends ReadFactsActionRequest {

	public ReadCommentsActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		super(accessRequest, keepAlive);
	}
	
	@Override
	public ActionService<?, ?> getActionService() {
		return new ReadCommentsActionService();
	}
	
}
