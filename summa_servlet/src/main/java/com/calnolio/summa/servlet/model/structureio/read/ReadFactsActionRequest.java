/*
 * Holds the access request of a readFacts call for ReadFactsActionService, which reads URL
 * properties from it; ReadCommentsActionRequest extends it and swaps in its own service.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

public class ReadFactsActionRequest extends ActionRequest {
	
	private final ActionAccessRequest accessRequest;

	public ReadFactsActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		super(accessRequest.getKerberosSupport(), keepAlive);
		
		this.accessRequest = accessRequest;
	}

	@Override
	public ActionService<?, ?> getActionService() {
		// A new service instance is created on each call.
		return new ReadFactsActionService();
	}

	public ActionAccessRequest getActionAccessRequest() {
		return accessRequest;
	}
	
}
