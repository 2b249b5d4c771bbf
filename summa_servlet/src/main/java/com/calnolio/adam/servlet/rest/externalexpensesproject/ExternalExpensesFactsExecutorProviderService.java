/*
 * Registers the external-expense executors for change, write and read under one category key, and
 * none for delete.
 */
package com.calnolio.adam.servlet.rest.externalexpensesproject;

import com.calnolio.summa.servlet.model.structureio.columnhandler.AdditionalFactsExecutorProviderService;
import com.calnolio.summa.servlet.model.structureio.columnhandler.FactsExecutorManager;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ExternalExpensesFactsExecutorProviderService implements AdditionalFactsExecutorProviderService {
    /**
     * The key under which all three executors are offered; the import and export paths for this
     * data are selected by this string.
     */
    public static final String CATEGORY = "externalexpenses";


    @Override
    @NotNull
    public Map<String, FactsExecutorManager.AdditionalChangeFactsExecutor> getChangeExecutor() {
        // Each call returns a new immutable map with a new executor instance.
        return Map.of(CATEGORY, new ExternalExpensesChangeFactsExecutor());
    }

    @Override
    @NotNull
    public Map<String, FactsExecutorManager.AdditionalDeleteFactsExecutor> getDeleteExecutor() {
        // An empty map means no delete executor is offered for this category.
        return Map.of();
    }

    @Override
    @NotNull
    public Map<String, FactsExecutorManager.AdditionalWriteFactsExecutor> getWriteExecutor() {
        return Map.of(CATEGORY, new ExternalExpensesWriteFactsExecutor());
    }

    @Override
    @NotNull
    public Map<String, FactsExecutorManager.AdditionalReadFactsExecutor> getReadExecutors() {
        return Map.of(CATEGORY, new ExternalExpensesReadFactsExecutor());
    }
}
