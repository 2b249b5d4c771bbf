/*
 * Supplies the read side of the external-expense category by delegating to
 * ExternalExpensesReadFactsHandler.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.lisa.datawrapper.data.DataType;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsExecutorManager;
import com.calnolio.summa.servlet.model.structureio.read.ReadFactsHandler;
import com.calnolio.summa.servlet.web.action.ActionAccessRequest;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Map;
import java.util.Set;

public class ExternalExpensesReadFactsExecutor implements FactsExecutorManager.AdditionalReadFactsExecutor {


    @Override
    public ReadFactsHandler createReadFactsHandler(String accessType, Set<String> groupingCriteria, ActionAccessRequest request) throws LNActionException {
        // The access type and grouping criteria are ignored; the handler is built from the request
        // alone.
        return ExternalExpensesReadFactsHandler.fromRequest(request);
    }

    @Override
    public Map<String, DataType> createOutput(String accessType, Set<String> groupingCriteria, ActionAccessRequest request) {
        // Returns the handler's shared static column-type map, so the output columns are the same
        // for every request.
        return ExternalExpensesReadFactsHandler.columnTypes;
    }
}
