/*
 * Answers where an object is used by building a table report with the usage factory, for objects
 * that keep track of their users.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.UsageServlet;

import ln.base_data.i18n.UIText;

/**
 * Where an object is used: the report of the elements using it, for the objects that name their
 * possible users ({@link UsageOwner}).
 */
public class UsageServletImpl extends AbstractIMDBServlet implements UsageServlet {

	@Override
	public SimpleTableReport readUsageReport(long objectID) throws ServerAccessException {
		// The user only needs reading rights on the object to see its usages.
		Identifiable identifiable = ServletObjects.findReadable(objectID);
		// An object that keeps no record of its users is refused, with its name in the message,
		// instead of getting an empty report.
		if (!(identifiable instanceof UsageOwner)) {
			throw new ServerAccessException(UIText.DE("Für das Element '" + identifiable.getNameAsString() + "' werden keine Verwendungen geführt."));
		}
		return UsageFactory.createUsageReport((UsageOwner) identifiable);
	}
}
