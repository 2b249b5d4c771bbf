/*
 * Declares a servlet contract with two reads for connection nodes. One returns the JDBC database
 * configuration of a node addressed by its oid. The other returns a navigation point looked up by
 * a JDBC reference name.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.applicationframe.navigation.NavigationPoint;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.NotNull;

/**
 * Provides model based data for Connection Nodes.
 */
@Servlet( 788 )
public interface ConnectionNodeServlet extends PackagedResponseServlet {

// -------------------------------------------------------------------------------------------------------------------------
// Methods
// -------------------------------------------------------------------------------------------------------------------------

    @Read @MethodKey( 789 ) @NotNull
    public JDBCDatabaseConfig readConnectionNodeJDBCCDatabaseConfig( long aNodeOid ) throws ServerAccessException;

    /**
     * The configuration read is marked never to return null, but this read carries no nullability
     * annotation, so the contract does not promise a navigation point for every reference name.
     */
    @Read @MethodKey( 790 )
    public NavigationPoint readJDBCNavigationPoint( String aJdbcRefName ) throws ServerAccessException;
}
