/*
 * Declares reads for file-based ETL processes under @Servlet(449). Each read takes a node OID and
 * returns a holder flag, a script node list, the regular and temporary warehouse JDBC configs, or
 * the script version.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings("UnusedDeclaration")
@Servlet(449)
public interface FileBasedETLProcessServlet extends PackagedResponseServlet {

    @Read
    @MethodKey(450)
    boolean readIsETLProcessHolder(long oid) throws ServerAccessException;

    /**
     * The wildcard lets the implementation pick any IdentifiableView subtype for the elements.
     * Callers can read elements as IdentifiableView but cannot add to the list.
     */
    @Read
    @MethodKey(451)
    @NotNull
    List<? extends IdentifiableView> readScriptNodeList(long oid) throws ServerAccessException;

    @Read
    @MethodKey(452)
    @NotNull
    JDBCDatabaseConfig readFWHDatabaseConfig(long oid) throws ServerAccessException;

    @Read
    @MethodKey(453)
    @NotNull
    JDBCDatabaseConfig readTemporaryFWHDatabaseConfig(long oid) throws ServerAccessException;

    @Read
    @MethodKey(454)
    @NotNull
    LNFWHVersion readScriptVersion(long oid) throws ServerAccessException;
}
