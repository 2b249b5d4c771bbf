package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.MetaInfoCreatable;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProcess;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * An interface for creating <i>ETL</i> processes.
 * Also provides the {@link JDBCDatabaseConfig}s of the Financial Warehouse.
 *
 */
public interface ETLProcessCreator extends MetaInfoCreatable {

    /**
     * Creating <i>ETL</i> process with all configured setting and parameters.
     *
     * @param creationContext The context <i>ETL</i> process.
     * @param params All execution parameters.
     * @param executingMode  The execution mode.
     * @return created <i>ETL</i> process.
     * @throws ETLEngineExecutionException if any error occurs during creation process.
     * @throws FinancialWarehouseVerificationException if verification failed.
     */
    ETLProcess createETLProcess(ETLProcessProvider creationContext, ExecutionParameter params,
                                SystemVariableType executingMode)
            throws ETLEngineExecutionException, FinancialWarehouseVerificationException,
            UserAbortedException, ImportValidationException;


    /**
     * Get <i>temporary</i> {@link JDBCDatabaseConfig} of the Financial Warehouse from the server.
     *
     * @param oid The OID to read the configuration for.
     * @return <i>temporary</i> JDBCDatabaseConfig
     */
    default JDBCDatabaseConfig getTemporaryFinancialWarehouseConfig(long oid) throws ETLEngineExecutionException {
        // Server access failures are wrapped in ETLEngineExecutionException, so callers handle one
        // checked exception type for both reads.
        try {
            ETLProcessPanelServlet servlet = ServletAccess.get(ETLProcessPanelServlet.class);
            // Reads the temporary Financial Warehouse configuration. getFinancialWarehouseConfig
            // reads the persistent one for the same kind of OID.
            return servlet.readTemporaryFinancialWarehouseConfig(oid);

        } catch (ServerAccessException e) {
            throw new ETLEngineExecutionException(e);
        }
    }


    /**
     * Get <i>persistent</i> {@link JDBCDatabaseConfig} of the Financial Warehouse from the server.
     *
     * @param oid The OID to read the configuration for.
     * @return <i>persistent</i> JDBCDatabaseConfig.
     */
    default JDBCDatabaseConfig getFinancialWarehouseConfig(long oid) throws ETLEngineExecutionException {
        try {
            ETLProcessPanelServlet servlet = ServletAccess.get(ETLProcessPanelServlet.class);
            // Same wrapping as the temporary read, but returns the persistent configuration.
            return servlet.readFinancialWarehouseConfig(oid);

        } catch (ServerAccessException e) {
            throw new ETLEngineExecutionException(e);
        }
    }
}
