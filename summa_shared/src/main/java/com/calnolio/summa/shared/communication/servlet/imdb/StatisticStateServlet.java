package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.state.StatisticModelStateTreeDataNode;

import org.jetbrains.annotations.NotNull;

/**
 * Server Servlet interface for statistic state.
 */
@Servlet(3325)
public interface StatisticStateServlet extends PackagedResponseServlet {

    /**
     * Returns the current statistic model state.
     *
     * @param statisticModelOID
     *            The OID of the statistic model.
     */
    @MethodKey(3326)
    @Read
    @NotNull
    StatisticModelStateTreeDataNode readStatus(final long statisticModelOID) throws ServerAccessException;

}
