/*
 * Adapts an ETLProgramExecutionTask to the ETLProcess interface. The name, task, transformation
 * list and thread configuration are fixed at construction and returned as given. The version is
 * read from the task on every call rather than stored. Both execute variants hand the logger
 * straight to the task, so the ExecutionEngine argument plays no part.
 */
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

public class ProgramETLProcess implements ETLProcess {

    private final NameData name;

    /**
     * Does all the execution work and supplies the version; set once in the constructor and never
     * replaced.
     */
    @NotNull
    private final ETLProgramExecutionTask task;

    /**
     * Stored and returned without copying, so callers get the same list the creator passed in,
     * null included.
     */
    private final List<TransformationConfiguration> transformations;

    private final FinancialWarehouseThreadConfiguration threadConfiguration;

    /**
     * Creates a new instance.
     *
     * @param name the name of the ETL process
     * @param task the execution task
     * @param transformations
     */
    public ProgramETLProcess(@NotNull NameData name, @NotNull ETLProgramExecutionTask task,
        List<TransformationConfiguration> transformations, FinancialWarehouseThreadConfiguration threadConfiguration) {
        this.name = name;
        this.task = task;
        this.transformations = transformations;
        this.threadConfiguration = threadConfiguration;
    }

    @NotNull
    @Override
    public NameData getName() {
        return name;
    }

    @Override
    public LNFWHVersion getVersion() {
        return task.getProgramVersion();
    }

    /**
     * Pure delegation: a UserAbortedException or ETLEngineExecutionException from the task reaches
     * the caller unchanged.
     */
    @Override
    public void execute(ProcessLogger processLogger) throws ETLEngineExecutionException, UserAbortedException {
        task.execute(processLogger);
    }

    /**
     * The engine is not passed on, because a program runs only through its task, so this call
     * behaves exactly like execute(ProcessLogger).
     */
    @Override
    public void execute(ProcessLogger processLogger, ExecutionEngine engine) throws ETLEngineExecutionException,
        UserAbortedException {
        execute(processLogger);
    }

    @Override
    public List<TransformationConfiguration> getTransformationConfigurationList() {
        return transformations;
    }

    @Override
    public FinancialWarehouseThreadConfiguration getThreadConfiguration() {
        return threadConfiguration;
    }

}
