/*
 * Remote interface under servlet key 669 with a single execute call, method key 670, that takes a
 * method string and returns HTTPContent, failing with ServerAccessException.
 */
package com.calnolio.summa.shared.communication.servlet.plain;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Execute;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.web.HTTPContent;

/**
 * Servlet that executes an Edgar request and returns its HTTP content.
 */
@Servlet(669)
public interface EdgarLegacyPlainServlet extends PackagedResponseServlet{

	@Execute
	@MethodKey(670)
	HTTPContent executeServlet(String method) throws ServerAccessException;

}
