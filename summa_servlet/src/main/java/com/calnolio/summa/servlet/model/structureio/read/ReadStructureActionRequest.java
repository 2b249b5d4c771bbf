/*
 * Holds the access request of a read-structure call and pairs it with a new
 * ReadStructureActionService on each getActionService call.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

public class ReadStructureActionRequest extends ActionRequest {

	/**
	 * The access request.
	 */
	private ActionAccessRequest accessRequest;

	public ReadStructureActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		// Kerberos support is read from the access request, so a null access request fails before
		// the field is set.
		super(accessRequest.getKerberosSupport(), keepAlive);
		this.accessRequest = accessRequest;
	}

	@Override
	public ActionService getActionService() {
		return new ReadStructureActionService();
	}

	public ActionAccessRequest getActionAccessRequest() {
		return accessRequest;
	}

}
