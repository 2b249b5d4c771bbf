package com.calnolio.summa.client.etl.fsa;

import com.calnolio.summa.client.sections.script.etlprocesses.ETLProgramExecutionTask;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * A interface for all providers of {@link ETLProcessCreator} instances.
 */
public interface ETLProcessProvider {

    /**
     * Returns the object id of the ETL process node referencing this ETL process.
     */
    long getEtlProcessNodeOID();

    /**
     * Returns the name/title of this ETL process.
     */
    @NotNull
    NameData getName();

    /**
     * Returns a new {@link ETLProcessCreator} instance.
     */
    ETLProcessCreator buildETLProcessCreator();

    /**
     * Returns the task to execute the ETL process referenced by this instance.
     */
    ETLProgramExecutionTask getTask();

}
