/*
 * Carries the access request of a readCellValues call and pairs it with
 * ReadCellValuesActionService, which each getActionService call creates afresh.
 */
package com.calnolio.summa.servlet.model.structureio.read;

import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.ActionRequest;
import com.calnolio.summa.servlet.web.action.ActionService;

public class ReadCellValuesActionRequest extends ActionRequest {

	private final ActionAccessRequest accessRequest;

	public ReadCellValuesActionRequest(ActionAccessRequest accessRequest,
			boolean keepAlive) {
		// Kerberos support is read from the access request, so a null access request fails here.
		super(accessRequest.getKerberosSupport(), keepAlive);
		
		this.accessRequest = accessRequest;
	}

	@Override
	public ActionService getActionService() {
		return new ReadCellValuesActionService();
	}

	public ActionAccessRequest getActionAccessRequest() {
		return accessRequest;
	}

}
