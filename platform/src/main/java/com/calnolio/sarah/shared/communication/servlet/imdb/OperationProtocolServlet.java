/*
 * Declares one read call through which a client fetches the server's operation protocol as a table
 * report. It follows the packaged-response servlet contract it extends.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * The server's operation protocol.
 */
@Servlet(4021)
public interface OperationProtocolServlet extends PackagedResponseServlet {

	/**
	 * Takes no arguments, so it reads the protocol as a whole, and server failures arrive as
	 * ServerAccessException.
	 */
	@Read @MethodKey(40148)
	SimpleTableReport readOperationProtocol() throws ServerAccessException;
}
