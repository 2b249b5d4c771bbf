/*
 * Supplies what ProgramETLProcessCreator needs for one ETL program node. The node OID and name
 * come from the wrapped IdentifiableView, and the task is returned as given. Each
 * buildETLProcessCreator call returns a new ProgramETLProcessCreator.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.client.etl.fsa.ETLProcessProvider;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class ProgramETLProcessProvider implements ETLProcessProvider {

    @NotNull
    private final IdentifiableView view;

    @NotNull
    private final ETLProgramExecutionTask task;

    public ProgramETLProcessProvider(@NotNull IdentifiableView view, @NotNull ETLProgramExecutionTask task) {
        this.view = view;
        this.task = task;
    }

    @Override
    public long getEtlProcessNodeOID() {
        return view.getObjectID();
    }

    @Override
    @NotNull
    public NameData getName() {
        return view.getNameData();
    }

    /**
     * Each call returns a fresh creator; the creator has no fields, so any instance behaves the
     * same.
     */
    @Override
    public ETLProcessCreator buildETLProcessCreator() {
        return new ProgramETLProcessCreator();
    }

    @Override
    @NotNull
    public ETLProgramExecutionTask getTask() {
        return task;
    }

}
