package com.calnolio.summa.client.etl.fsa;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.LastFinancialPostingKey;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;
import java.util.Map;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Context for a file-based ETL process run. It adds execution parameters, last financial postings,
 * transformation configurations, an optional thread configuration and the target database version
 * to the base context.
 */
public class FileBasedETLProcessContext extends ETLProcessContext {

    /**
     * Container for additional information used to control the execution behavior of ETL
     * processes.
     */
    private final ExecutionParameter executionParameterContainer;

    /**
     * Map from the key of the last financial postings to their associated value.
     */
    private final Map<LastFinancialPostingKey, String> lastFinancialPostings;

    /**
     * Existing transformation configurations.
     */
    private List<TransformationConfiguration> transformations;

    /**
     * Current financial warehouse thread configuration, may be <code>null</code>.
     */
    private final FinancialWarehouseThreadConfiguration threadConfiguration;

    /**
     * The version of the Financial Warehouse database for which the transformation is executed.
     */
    private final LNFWHVersion version;

    /**
     * Every argument is stored as given. The map and list are kept by reference, so later changes
     * by the caller show through the getters. threadConfiguration may be null.
     */
    public FileBasedETLProcessContext(@NotNull NameData etlProcessName, AbstractScriptContainer scriptContainer,
            DOMVariableDataProvider parameterProvider, ExecutionParameter executionParameterContainer,
            Map<LastFinancialPostingKey, String> lastFinancialPostings, List<TransformationConfiguration> transformations,
            @Nullable FinancialWarehouseThreadConfiguration threadConfiguration, LNFWHVersion version) {
        super(etlProcessName, scriptContainer, parameterProvider);
        this.executionParameterContainer = executionParameterContainer;
        this.lastFinancialPostings = lastFinancialPostings;
        this.transformations = transformations;
        this.threadConfiguration = threadConfiguration;
        this.version = version;
    }

    /**
     * Returns the database version on which this context is based on.
     */
    public LNFWHVersion getVersion() {
        return version;
    }

    public ExecutionParameter getExecutionParameterContainer() {
        return executionParameterContainer;
    }

    public Map<LastFinancialPostingKey, String> getLastFinancialPostings() {
        return lastFinancialPostings;
    }

    public List<TransformationConfiguration> getTransformations() {
        return transformations;
    }

    public FinancialWarehouseThreadConfiguration getThreadConfiguration() {
        // May return null if none was passed to the constructor.
        return threadConfiguration;
    }

}
