package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

/**
 * A servlet responsible for writing facts to the report book
 */
@Servlet(1793)
public interface ReportBookWriteFactsServlet extends PackagedResponseServlet {

    /**
     * Sets the isICDataCollected value for the given report book
     * @param reportBookOid the recport book oid
     * @param isICDataCollected true if isICDataCollected should be set to true, false otherwise
     * @throws ServerAccessException
     */
    @ExecuteWriting
    @MethodKey(2101)
    void executeWritingIsICDataCollected(final long reportBookOid, final boolean isICDataCollected) throws ServerAccessException;
}
