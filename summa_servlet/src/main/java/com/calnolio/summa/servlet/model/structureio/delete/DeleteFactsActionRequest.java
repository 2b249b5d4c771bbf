/*
 * Wraps the access request of a delete-facts call so that DeleteFactsActionService can read its
 * URL properties and body back through getActionAccessRequest; each getActionService call returns
 * a new service.
 */
package com.calnolio.summa.servlet.model.structureio.delete;

import com.calnolio.summa.servlet.model.structureio.write.WriteActionResponse;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

public class DeleteFactsActionRequest extends ActionRequest {

	private ActionAccessRequest accessRequest;
	
	public DeleteFactsActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		// A null access request fails here, before the field is set.
		super(accessRequest.getKerberosSupport(), keepAlive);
		
		this.accessRequest = accessRequest;
	}

	@Override
	public ActionService<DeleteFactsActionRequest, WriteActionResponse> getActionService() {
		return new DeleteFactsActionService();
	}

	public ActionAccessRequest getActionAccessRequest() {
		return accessRequest;
	}

}
