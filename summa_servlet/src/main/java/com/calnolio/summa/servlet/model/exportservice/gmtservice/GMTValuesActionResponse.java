/*
 * Response for the GMT values action. It sends the contents of a given file as the HTTP message
 * body.
 */
package com.calnolio.summa.servlet.model.exportservice.gmtservice;

import com.calnolio.lisa.web.shared.FileHTTPMessageContentHandler;
import com.calnolio.lisa.web.shared.HTTPKerberosSupport;
import com.calnolio.lisa.web.shared.HTTPMessageContentHandler;
import com.calnolio.summa.servlet.web.action.ActionResponse;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.io.File;

public class GMTValuesActionResponse extends ActionResponse {
	
	/**
	 * The export file to be sent. It is fixed when the response is created.
	 */
	private final File file;
	
	public GMTValuesActionResponse(HTTPKerberosSupport kerberosSupport, boolean zipResponse, File file) 
			throws LNActionException {
		super(kerberosSupport, zipResponse);
		this.file = file;
	}

	@Override
	protected HTTPMessageContentHandler getContentHandler() {
		// A new handler is created on each call, always for the same file.
		return new FileHTTPMessageContentHandler(this.file, true);
	}

}
