/*
 * Builds a ProgramETLProcess for one ETL process node. It fetches the node's transformation list
 * and thread configuration from the server through ETLProcessPanelServlet and combines them with
 * the provider's name and task. The execution parameter and system variable are not used. A server
 * access failure is wrapped as an ETLEngineExecutionException, so callers handle a single
 * exception type.
 */
package com.calnolio.summa.client.sections.script.etlprocesses;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.client.etl.fsa.ETLProcessProvider;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseThreadConfiguration;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfiguration;

import java.util.List;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * An {@link ETLProcessCreator} for ETLPrograms. It creates an {@link ProgramETLProcess}.
 */
public class ProgramETLProcessCreator implements ETLProcessCreator {

    @Override
    public ProgramETLProcess createETLProcess(ETLProcessProvider etlProcessProvider, ExecutionParameter executionParameter,
            SystemVariableType systemVariable) throws ETLEngineExecutionException, FinancialWarehouseVerificationException,
            UserAbortedException {

        try {
            // Both reads below use the same node OID from the provider, and the servlet is fetched
            // through ServletAccess separately for each call.
            List<TransformationConfiguration> transformations =
                    ((ETLProcessPanelServlet) ServletAccess.get(ETLProcessPanelServlet.class))
                    .readTransformations(etlProcessProvider.getEtlProcessNodeOID());
            FinancialWarehouseThreadConfiguration threadConfiguration =
                    ((ETLProcessPanelServlet) ServletAccess.get(ETLProcessPanelServlet.class))
                    .readThreadConfiguration(etlProcessProvider.getEtlProcessNodeOID());

            // The task comes from the provider; ProgramETLProcessProvider returns the task it was
            // constructed with.
            return new ProgramETLProcess(etlProcessProvider.getName(), etlProcessProvider.getTask(), transformations,
                    threadConfiguration);
        } catch (final ServerAccessException e) {
            // The ServerAccessException is kept as the cause, so the original server error stays
            // available to whoever handles this.
            throw new ETLEngineExecutionException(e);
        }
    }
}
