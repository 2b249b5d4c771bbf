/*
 * Runs one auto-executable per context in the given list, in list order.
 * executeAutoTaskAndGetResult initialises the logger task with the logger when one was given, then
 * calls execute. For each context, execute logs a process line with the config node OID and the
 * process name, hands the value returned by logProcess and the context to AutoExecutionFactory,
 * and runs the executable it gets back. A failure in one context is logged and the loop moves on
 * to the next context. UserAbortedException is not caught, so a user abort ends the whole loop.
 */
package com.calnolio.summa.client.sections.importwarehouse.executiontasks;

import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.autoexecute.AutoExecutionFactory;
import com.calnolio.summa.shared.autoexecute.FWHScriptAutoExecutionContext;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Creates and executes an auto-executable for every provided
 * {@link FWHScriptAutoExecutionContext}.
 *
 */
public class FWHFolderExecutionTask extends ProcessLoggerTask<ProcessLogger> implements AutoExecutable<AutoExecutableResult> {

    private final List<FWHScriptAutoExecutionContext> contexts;
    private final ProcessLogger logger;

    public FWHFolderExecutionTask(List<FWHScriptAutoExecutionContext> contexts, ProcessLogger logger) {
        this.contexts = contexts;
        this.logger = logger;
    }

    public void execute() throws UserAbortedException {
        for (FWHScriptAutoExecutionContext context : contexts) {
            try {
                // The process line is logged before the executable is created, so it is still
                // written when creation itself fails.
                AutoExecutable<?> executable = AutoExecutionFactory.createExecutable(
                    logProcess((Data) UIText.textDE(
                            "ETL-Prozess (OID: '%1'): %2")
                            .param("%1", context.getConfigNodeOID())
                            .param("%2", (Data) Text.safeValueOf(context.getProcessName())).build()), context);

                executable.executeAutoTaskAndGetResult();

            }
            catch (InstantiationException | IllegalAccessException | ClassNotFoundException | IOException |
                    ImportException | ServerAccessException e) {
                // These failures are logged but not rethrown, so the remaining contexts still run.
                logError(e);
            }
        }
    }

    @Override
    public Optional<AutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException, IOException,
        ServerAccessException {
        // A null logger skips init, and the loop then runs against whatever logger state the task
        // already has.
        if (logger != null) init(logger);

        execute();

        // No result is ever produced, even after every context has run.
        return Optional.empty();
    }

}
