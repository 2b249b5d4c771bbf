/*
 * Resolves a JDBC database config whose URL may refer to a connection node. If an object ID can be
 * taken from the URL, the real config is read from the server through the connection-node servlet;
 * otherwise the given config is returned unchanged.
 */
package com.calnolio.summa.client;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;

import ln.base_data.jdbc.urlhandler.ConnectionNodeURLHandler;

import org.jetbrains.annotations.NotNull;

public class JDBCConnectionNodeServletAccessUtil {
    @NotNull
    public static JDBCDatabaseConfig checkAndReadConnectionNodeJDBCDatabaseConfig(@NotNull JDBCDatabaseConfig jdbcDatabaseConfig) throws ServerAccessException {
        try {
            Long potentialConnectionNodeObjectID = ConnectionNodeURLHandler.getConnectionNodeObjectIDFromURLOrNull(jdbcDatabaseConfig.getUrl());
            return potentialConnectionNodeObjectID == null ? jdbcDatabaseConfig : ((ConnectionNodeServlet) ServletAccess.get(ConnectionNodeServlet.class)).readConnectionNodeJDBCCDatabaseConfig(potentialConnectionNodeObjectID);
        } catch (ServerAccessException e) {
            // The error is shown without a UI context and then rethrown, so callers still have to
            // handle the failure.
            ServerAccessUIUtil.showErrorMessage(null, e);
            throw e;
        }
    }
}
