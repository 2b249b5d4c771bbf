package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;

import ln.base_data.text.NameData;

import calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for an executable ETLProcess. How it is executed depends on the concrete implementation.
 */
public interface ETLProcess {

    /**
     * Returns the name of this ETLProcess.
     */
    @NotNull
    NameData getName();

    /**
     * Returns the version of this ETL process.
     *
     * @return version information
     */
    LNFWHVersion getVersion();

    /**
     * Executes this ETLProcess. Logging is done with the ProcessLogger.
     *
     * @param parentProcessLogger the ProcessLogger for this ETLProcess
     * @throws ETLEngineExecutionException if an error occurred during execution
     * @throws UserAbortedException
     */
    void execute(final ProcessLogger parentProcessLogger) throws ETLEngineExecutionException, UserAbortedException;

    /**
     * Executes this ETLProcess on the given execution engine.
     *
     * @param parentProcessLogger the ProcessLogger for this ETLProcess
     * @throws ETLEngineExecutionException if an error occurred during execution
     * @throws UserAbortedException
     */
    void execute(ProcessLogger parentProcessLogger, ExecutionEngine engine)
            throws ETLEngineExecutionException, UserAbortedException;

    /**
     * Returns the list of all transformation configurations used for this ETL process.
     *
     * @return list of transformation configurations
     */
    List<TransformationConfiguration> getTransformationConfigurationList();

    /**
     * Returns the configuration settings for parallel processing of this ETLProcess.
     *
     * @return configuration settings for parallel processing
     */
    FinancialWarehouseThreadConfiguration getThreadConfiguration();

}
