package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.SuSaDocument;

import ln.base_data.num.Int32;
import ln.base_data.other.UUID;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet interface to access the database schema parser.
 *
 */
@Servlet(889)
public interface SummaDatabaseParserServlet extends PackagedResponseServlet {

    /**
     * Reads the saldo business event.
     *
     * @param nodeOID     The OID of the node.
     * @param dbName          The name of the database.
     * @param wherePhrase     Additional where phrase.
     * @param accountOID  The OID of the account.
     * @param restrictedPeriod The period to restrict the queries to.
     * @param columnIndex  The column index.
     * @return The business event.
     * @throws ServerAccessException Any not expected exception.
     */
    @Read
    @MethodKey(728)
    @NotNull SuSaDocument.BusinessEvent readSaldoBusinessEvent(
        final long nodeOID,
        @NotNull final String dbName,
        @NotNull final String wherePhrase,
        final long accountOID,
        @NotNull final Period restrictedPeriod,
        final int columnIndex) throws ServerAccessException;

    /**
     * Reads the movement business events.
     *
     * @param statisticModelOID
     *            The OID of the statistic model.
     * @param dbName
     *            The name of the database.
     * @param wherePhrase
     *            Additional where phrase.
     * @param accountOID
     *            The OID of the account.
     * @param restrictedPeriod
     *            The period to restrict the queries to.
     * @return The business events.
     * @throws ServerAccessException
     *             Any not expected exception.
     */
    @Read
    @MethodKey(729)
    @NotNull SuSaDocument.BusinessEvent[] readMovementBusinessEvents(
        final long statisticModelOID,
        @NotNull final String dbName,
        @NotNull final String wherePhrase,
        final long accountOID,
        @NotNull final Period restrictedPeriod) throws ServerAccessException;

    /**
     * Checks whether a preview database exists for the pair of source context and file component.
     * readPreviewModuleID is keyed by the same pair.
     */
    @Read
    @MethodKey(1861)
    boolean readIsPreviewDatabaseCreated(
        final long sourceContextOID,
        final @NotNull UUID fileComponentID) throws ServerAccessException;

    /**
     * The result is the Int32 wrapper and carries no non-null annotation, so callers should check
     * it for null before unboxing.
     */
    @Read
    @MethodKey(1862)
    Int32 readPreviewModuleID(final long sourceContextOID, final @NotNull UUID compID) throws ServerAccessException;
}
