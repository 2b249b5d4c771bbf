/*
 * Declares the servlet contract registered under @Servlet(888) for deleting, reading and rewriting
 * time levels. Each method throws ServerAccessException and has its own @MethodKey.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Schedulable;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.summa.shared.container.businessevent.CancellationSyncBEDataContainer;
import com.calnolio.summa.shared.delayedexecution.SetTimeLevelIntervalParameter;

import java.util.Set;

/**
 * Server Servlet interface.
 */
@Servlet(888)
public interface TimeLevelServlet extends PackagedResponseServlet {

    @SuppressWarnings("JavaDoc")
    @MethodKey(1767)
    @Delete
    void deleteTimeLevelAnyway(final long timeLevelOID) throws ServerAccessException;

    /**
     * Takes no arguments. The result is a Set, so each OID appears at most once.
     */
    @MethodKey(1880)
    @Read
    Set<Long> readAllPlanningTimeLevelOIDs() throws ServerAccessException;

    @Read
    @MethodKey(1855)
    CancellationSyncBEDataContainer readReloadedDataContainer(final long emptyTableProgramAppRestrictionOID)
        throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1901)
    void executeWritingRefreshAndRebook(final long markedEmptyTableNodeOID)
        throws ServerAccessException;

    @ExecuteWriting
    @MethodKey(1902)
    @Schedulable(DelayedExecutionConfigurationType.SET_TIME_LEVEL_MONTH_INTERVAL)
    void executeWritingSetMonthInterval(SetTimeLevelIntervalParameter param) throws ServerAccessException;

}
