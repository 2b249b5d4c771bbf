/*
 * Runs the ETL script process of one object id. If the parameters are invalid, an error is logged
 * with the oid and the method returns. Otherwise it builds a JDBC parser process context for
 * objectId and name, flagged IS_FWH_REFRESH, and creates the process with ScriptETLProcessCreator.
 * An ETLProcessExecutor then runs that process with the temporary and regular warehouse
 * configurations for the same id, under the current user's name. Failures of the listed types are
 * caught and logged afterwards with the oid, and executeAutoTaskAndGetResult initialises the
 * logger before running.
 */
package com.calnolio.summa.client.sections.importwarehouse.executiontasks;

import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutor;
import com.calnolio.summa.client.etl.fsa.FinancialWarehouseLockingClientHandler;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.LNScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ScriptETLProcessCreator;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * automatically executes the ETL script process given by nodeID with parameters and
 * logging to logger.
 *
 */
public class FWHScriptAutoExecutionTask extends ProcessLoggerTask<ProcessLogger> implements
    AutoExecutable<AutoExecutableResult> {

    private final long objectId;
    private final NameData name;
    private final ExecutionParameter parameters;
    /**
     * Not final, but it is assigned only in the constructor.
     */
    private ProcessLogger logger;
    private final long oid;

    public FWHScriptAutoExecutionTask(final long objectId, final String name,
                                      final ExecutionParameter parameters,
                                      final long oid,
                                      final ProcessLogger logger) {
        this.objectId = objectId;
        this.name = (NameData) Name.safeValueOf(name);
        this.parameters = parameters;
        this.oid = oid;
        this.logger = logger;
    }

    public void execute()
        throws UserAbortedException {

        // Invalid parameters end the run before any context or process is created.
        if (!parameters.isValid()) {
            logger.logError((Data) UIText.textDE("Fehler (OID '%1'): '%2'").param("%1", oid).
                param("%2", (Data) parameters.getNotValidMessage()).build());

            return;
        }

        // Stays null unless one of the caught exceptions occurs, and the log step below depends on
        // that.
        Exception exception = null;
        try {
            logProcess((Data) UIText.DE("ETL-Prozess initialisieren"));

            // The context gets the NIL UUID and null as its last argument, and the same system
            // variable type that is passed to createETLProcess.
            LNFWHJDBCParserETLProcessContext context = new LNFWHJDBCParserETLProcessContext(objectId, name,
                SystemVariableType.IS_FWH_REFRESH, UUID.NIL, null);

            ScriptETLProcessCreator processCreator = new ScriptETLProcessCreator();
            LNScriptETLProcess process = processCreator.createETLProcess(context, parameters,
                SystemVariableType.IS_FWH_REFRESH);

            ETLProcessExecutor executor = new ETLProcessExecutor(
                processCreator.getTemporaryFinancialWarehouseConfig(objectId),
                processCreator.getFinancialWarehouseConfig(objectId), getAccessBridge().getUserName());

            // This task is passed to the executor, which lets the run report through this logger
            // task.
            executor.execute(this, process, new FinancialWarehouseLockingClientHandler(null));

        }
        catch (ETLEngineExecutionException | ImportValidationException | FinancialWarehouseVerificationException | SQLException | IOException e) {
            // The failure is held rather than thrown, so execute returns normally after the error
            // has been logged.
            exception = e;
        }

        if (exception != null) {
            // The message combines the oid with the exception's message data, and the exception
            // object is logged with it.
            logger.logError(exception, (Data) UITextBlock.textDE("Fehler (OID '%1'): '%2'").param("%1", oid)
                .param("%2", LNException.getMessageDataFrom(exception)).build());
        }
    }

    @Override
    public Optional<AutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException,
            IOException {
        // Initialises the logger task with the stored logger, since execute logs through this
        // task.
        init(logger);

        execute();

        // The result is always empty, whether the process succeeded or its error was logged.
        return Optional.empty();
    }

    private static SarahAccessBridge getAccessBridge() {
        // The bridge is obtained inside a privileged block and used only for the user name.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

}
