/*
 * Serves two client reads. The first looks up a ConnectionNode by id and returns the JDBC config
 * found through its connection configuration, wrapping a failed lookup in ServerAccessException.
 * The second parses an internal navigation URL and resolves it with the model root's navigation
 * point factory. When resolution throws but the exception still carries a navigation point, that
 * point is returned. Otherwise, and for malformed URLs, it throws IllegalUserActionException.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.applicationframe.navigation.InternalURL;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationPointFactory;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.ConnectionNode;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import java.net.MalformedURLException;

import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

public class ConnectionNodeServletImpl extends AbstractIMDBServlet
		implements ConnectionNodeServlet {

	@NotNull
	@Override
	public JDBCDatabaseConfig readConnectionNodeJDBCCDatabaseConfig(
			long connectionNodeId) throws ServerAccessException {

		try {
			ConnectionNode connectionNode = (ConnectionNode) IdentifiableManager.current()
					.getIdentifiable(connectionNodeId);

			// Walks from the node's JDBC connection config to its connection and returns that
			// connection's config.
			return connectionNode.getJDBCConnectionConfig().getConnection().getConfig();
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	public NavigationPoint readJDBCNavigationPoint(String navigationURLString) {
		try {
			// A string that is not a valid internal reference ends in the MalformedURLException
			// branch below.
			InternalURL navUrl = InternalURL.tryParseInternalReference(navigationURLString);

			NavigationPointFactory factory = ModelRoot.current().getInternalNavigationPointFactory();

			try {
				return factory.toInternalNavigationPoint(navUrl);
			} catch (NavigationException ne) {
				// A NavigationException can still hold a usable point, which is returned instead
				// of failing; only without one is the error message passed to the user.
				if (ne.getNavigationPoint() != null) {
					return ne.getNavigationPoint();
				} else {
					throw new IllegalUserActionException(
							LNException.getMessageDataFrom(ne));
				}
			}
		} catch (MalformedURLException e) {
			throw new IllegalUserActionException(e);
		}
	}
}
