/*
 * Declares one read call that reports, as a simple table, where a given object is used by other
 * objects of the model.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * Where an object is used by other objects of the model.
 */
@Servlet(4028)
public interface UsageServlet extends PackagedResponseServlet {

	/**
	 * Only the object's ID goes in, and a failure on the server comes back as
	 * ServerAccessException.
	 */
	@Read @MethodKey(40162)
	SimpleTableReport readUsageReport(long objectID) throws ServerAccessException;
}
