/*
 * Action request for the GMT values export. It carries Kerberos support and the zip flag, and
 * returns its own action service.
 */
package com.calnolio.summa.servlet.model.exportservice.gmtservice;

import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.summa.servlet.web.action.ActionRequest;

public class GMTValuesActionRequest extends ActionRequest {
	
	/**
	 * Created with each request and returned unchanged by getActionService.
	 */
	private final GMTValuesActionService actionService = new GMTValuesActionService();
	
	public GMTValuesActionRequest(HTTPKerberosSupport kerberosSupport, boolean zipSupported) {
		super(kerberosSupport, zipSupported);
	}

	@Override
	public GMTValuesActionService getActionService() {
		return this.actionService;
	}
	
}
