package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.changeevent.database.model.ChangeEventManager;
import com.calnolio.changeevent.database.model.ChangeEventSearchConfigSimpleTableReportCreator;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ChangeEventServlet;

/**
 * The recorded changes of an object: the change events it owns or that were logged in its context.
 */
public class ChangeEventServletImpl extends AbstractIMDBServlet implements ChangeEventServlet {

	/**
	 * The events of the object, oldest first: time, user, category, context (if asked for), object,
	 * action and a column for each kind of event parameter.
	 */
	@Override
	public SimpleTableReport readChangeEventReport(long objectID, boolean withContextColumn) throws ServerAccessException {
		ServletObjects.findReadable(objectID);
		ChangeEventSearchConfigSimpleTableReportCreator.ChangeEventSearchConfig config = ChangeEventManager.searchConfigForContext(objectID);
		return new ChangeEventSearchConfigSimpleTableReportCreator(config, true, true, true, withContextColumn, false, true, true, false)
				.create(null);
	}
}
