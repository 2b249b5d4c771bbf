/*
 * Collects one IDEProgramTask per added program and runs them in the order they were added, under
 * server locks. addProgram appends a task and, when the program header has an fwhVersion, records
 * it as programVersion, so the last valid one wins. execute first runs the optional pre-run hook.
 * It then locks the object IDs of all the tasks' resource nodes under this instance's session id
 * and starts each task, killing it afterwards whether or not it failed. In a finally block it
 * deletes the same locks. With ignoreErrors, a failed task is logged and the next one starts;
 * otherwise the failure becomes an ETLEngineExecutionException and the remaining tasks are
 * skipped.
 */
package com.calnolio.summa.client.sections.importwarehouse.executiontasks;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.summa.client.program.AssistantExecutionException;
import com.calnolio.summa.client.program.IDEProgramTask;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProgramExecutionTask;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.imdb.util.LockingException;

import lombok.SneakyThrows;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.ConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.DefaultConfigurableSystemVariables;

import org.jetbrains.annotations.Nullable;

public class IDEProgramExecutionTask implements ETLProgramExecutionTask {

    /**
     * The order in which programs are added is the order in which they run.
     */
    private final List<IDEProgramTask> tasks = new ArrayList<>();

    private final boolean ignoreErrors;

    private final IDEProgramTask.RuntimeEnvironmentProvider runtimeProvider;

    /**
     * A random id, fixed for each instance, so deleteLocks2 releases exactly the locks that
     * createLocks2 took.
     */
    private final String sessionId = UUID.randomUUID().toString();

    @Nullable
    private final Runnable preRunHook;

    /**
     * Exposed through getConfigurableVariables so callers can fill it and pass it to data
     * providers.
     */
    private final ConfigurableSystemVariables configurableVariables = new DefaultConfigurableSystemVariables();

    /**
     * Stays LATEST until an added program's header supplies a valid fwhVersion.
     */
    private LNFWHVersion programVersion = LNFWHVersion.LATEST;

    public IDEProgramExecutionTask(boolean ignoreErrors, IDEProgramTask.RuntimeEnvironmentProvider runtimeProvider) {
        // Without a hook, execute goes straight to locking.
        this(ignoreErrors, runtimeProvider, null);
    }

    public IDEProgramExecutionTask(boolean ignoreErrors, IDEProgramTask.RuntimeEnvironmentProvider runtimeProvider,
        @Nullable Runnable preRunHook) {
        this.ignoreErrors = ignoreErrors;
        this.runtimeProvider = runtimeProvider;
        this.preRunHook = preRunHook;
    }

    @Override
    public LNFWHVersion getProgramVersion() {
        return programVersion;
    }

    public ConfigurableSystemVariables getConfigurableVariables() {
        return configurableVariables;
    }

    @Override
    @SneakyThrows
    public void execute(ProcessLogger logger) throws UserAbortedException, ETLEngineExecutionException {
        try {
            if (false) {
                throw (AssistantExecutionException) null;
            }
            // The hook runs before any lock is created or any task starts.
            if (preRunHook != null) preRunHook.run();
        }
        catch (AssistantExecutionException e) {
            // Rethrown unchanged, because the helper only returns its argument.
            throw passThroughAssistantException(e);
        }

        try {
            // If locking fails, the LockingException is logged by the catch below and no task
            // starts; the finally block still tries to delete the locks.
            createLocks2();
            for (IDEProgramTask task : tasks) {
                try {
                    task.start(logger);
                }
                catch (AssistantExecutionException e) {
                    if (ignoreErrors) {
                        logger.logError(e);
                    }
                    else {
                        // Leaves the loop, but the finally blocks still kill this task and delete
                        // the locks.
                        throw new ETLEngineExecutionException(e);
                    }
                }
                finally {
                    // Runs after every task, whether it succeeded or failed, before the next task
                    // starts.
                    task.kill();
                }
            }
        }
        catch (LockingException e) {
            logger.logError(e);
        }
        finally {
            try {
                // Runs after success, failure or a failed lock. A failure to delete the locks is
                // swallowed, so it never hides the original error.
                deleteLocks2();
            }
            catch (LockingException e) {
                // ignored
            }
        }
    }

    public void addProgram(IdentifiableView programResource, IDEProgram program, DataProvider dataProvider) {
        tasks.add(new IDEProgramTask(programResource, program, dataProvider, runtimeProvider));

        // Store the programVersion to be used later.
        Text text = (Text) program.getFileHeader().getOptionalData("fwhVersion");
        // A header without fwhVersion leaves the current version unchanged. For example, adding a
        // program with a valid version and then one without a version keeps the first program's
        // version.
        if (text != null) {
            try {
                programVersion = new LNFWHVersion(text.stringValue());
            }
            catch (FinancialWarehouseVerificationException e) {
                // An unparsable version string is logged, and the version held before this call
                // stays in place.
                Logger.fatal(e);
            }
        }
    }

    private void createLocks2() throws LockingException {
        runLockServlet((sessionId, oids) ->
            ServletAccess.get(LockServlet.class).createLocks(oids, sessionId, false));
    }

    private void deleteLocks2() throws LockingException {
        runLockServlet((sessionId, oids) ->
            ServletAccess.get(LockServlet.class).deleteLocks(oids, sessionId, false));
    }

    private void runLockServlet(ServletCall servletCall) throws LockingException {
        try {
            // Collecting into a set removes duplicates, so two programs on the same resource node
            // send its object id once.
            servletCall.runServlet(sessionId, tasks.stream()
                .map(IDEProgramTask::getResourceNode)
                .map(IdentifiableView::getObjectID).collect(Collectors.toSet()));
        }
        catch (ServerAccessException e) {
            // Server failures are wrapped so that callers handle a single LockingException type.
            throw new LockingException(e);
        }
    }

    @FunctionalInterface
    private interface ServletCall {
        /**
         * Called with the instance's session id and the set of object IDs of the tasks' resource
         * nodes.
         */
        void runServlet(String sessionId, Set<Long> objectIDs) throws ServerAccessException;
    }

    private static AssistantExecutionException passThroughAssistantException(AssistantExecutionException e) {
        // Returns its argument unchanged, so the throw at the call site rethrows the original
        // exception.
        return e;
    }
}
