/*
 * Supplies the extra write-facts executor for external expenses projects: for any request it
 * returns a one-element list holding an ExternalExpensesColumnHandler over the requested output
 * columns.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.summa.servlet.model.structureio.columnhandler.AbstractColumnHandler;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsExecutorManager;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsHandler;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.List;

/**
 * Write facts executor for external expenses projects.
 */
public class ExternalExpensesWriteFactsExecutor implements FactsExecutorManager.AdditionalWriteFactsExecutor {

    @Override
    public List<AbstractColumnHandler<? extends FactsHandler<?>>> getFactsColumnHandlerList(
        List<String> outputColumns,
        String category) throws LNActionException {
        // The category argument is not consulted, and List.of makes the returned list
        // unmodifiable.
        return List.of(new ExternalExpensesColumnHandler(outputColumns));
    }

}
