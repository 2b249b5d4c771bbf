/*
 * A single read call under servlet key 4026 that returns the recorded changes of one object as a
 * table report.
 */
package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * The recorded changes of objects.
 */
@Servlet(4026)
public interface ChangeEventServlet extends PackagedResponseServlet {

	/**
	 * The boolean decides whether the report carries a context column; the object is named by its
	 * id.
	 */
	@Read @MethodKey(40160)
	SimpleTableReport readChangeEventReport(long objectID, boolean withContextColumn) throws ServerAccessException;
}
