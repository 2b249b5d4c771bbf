/*
 * Runs the stored programs of one object id as a single ETL process. The parameters are checked
 * first: if they are invalid, an error is logged with the oid and nothing else runs. Otherwise,
 * each program container read from the servlet is loaded, given a dashboard data provider and
 * added to an IDEProgramExecutionTask. That task is wrapped in a ProgramETLProcessProvider, turned
 * into a process, and run by an ETLProcessExecutor under the current user's name. ETL, validation,
 * IO, SQL and verification failures are held and logged after the run, not thrown.
 * executeAutoTaskAndGetResult calls init(logger) before execute.
 */
package com.calnolio.summa.client.sections.importwarehouse.executiontasks;

import com.calnolio.common.ide.execution.DefaultCachedNodeResolver;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutor;
import com.calnolio.summa.client.etl.fsa.FinancialWarehouseLockingClientHandler;
import com.calnolio.summa.client.program.IDEProgramTask;
import com.calnolio.summa.client.sections.importwarehouse.FWHExecutionTaskUtil;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ProgramETLProcessProvider;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * automatically executes ETL program given by nodeID with parameters and
 * logging to logger.
 *
 */
public class FWHProgramAutoExecutionTask extends ProcessLoggerTask<ProcessLogger> implements
    AutoExecutable<AutoExecutableResult> {


    /**
     * Used to read the program containers and both warehouse configurations, while oid appears
     * only in the error messages.
     */
    private final long objectId;
    /**
     * Converted from the constructor's string with Name.safeValueOf and used as the name of the
     * provider's IdentifiableView.
     */
    private final NameData name;
    private final ExecutionParameter parameters;
    /**
     * Passed to every dashboard data provider created for the loaded programs.
     */
    private final UUID processUuid;
    private final ProcessLogger logger;
    private final long oid;

    public FWHProgramAutoExecutionTask(final long objectId, final String name,
                                       final ExecutionParameter parameters,
                                       final long oid,
                                       final UUID processUuid,
                                       final ProcessLogger logger) {
        this.objectId = objectId;
        this.name = (NameData) Name.safeValueOf(name);
        this.parameters = parameters;
        this.oid = oid;
        this.processUuid = processUuid;
        this.logger = logger;
    }

    public void execute() throws UserAbortedException {
        try {
            // Invalid parameters stop the run here, so no program is loaded and no lock is taken.
            if (!parameters.isValid()) {
                logger.logError((Data) UIText.textDE("Fehler (OID '%1'): '%2'").param("%1", oid).
                    param("%2", (Data) parameters.getNotValidMessage()).build());

                return;
            }
        }
        catch (final ServerAccessException e) {
            // passThroughServerException returns its argument, so this rethrows the same
            // ServerAccessException unchanged.
            throw passThroughServerException(e);
        }

        // Holds the one failure caught from the run, so that it can be logged after the try block.
        Exception exception = null;

        try {
            logProcess((Data) UIText.DE("ETL-Prozess initialisieren"));

            IDEProgramTask.RuntimeEnvironmentProvider envProvider = IDEProgramTask.DEFAULT_RUNTIME_ENVIRONMENT_PROVIDER;

            // With ignoreErrors set to false, the first program that fails turns into an
            // ETLEngineExecutionException and stops the programs after it.
            IDEProgramExecutionTask task = new IDEProgramExecutionTask(false, envProvider);

            try {
                // Each container adds one program, in list order. An empty list leaves the task
                // with no programs to run.
                List<AppContainer> containers = ServletAccess.get(ETLProcessPanelServlet.class).readProgramContainerList(objectId);
                for (AppContainer container : containers) {
                    IdentifiableView programResource = container.getBlueprint();
                    IDEProgram program = ResourceManager.getInstance().readResource(null, programResource,
                        ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
                    DataProvider dashboardDataProvider = FWHExecutionTaskUtil.createDashboardDataProvider(programResource.getName(),
                        URIPath.NIL, Collections.emptyMap(), processUuid, container.getModuleMap(),
                        task.getConfigurableVariables(), program.getProjectNode(), new DefaultCachedNodeResolver());
                    task.addProgram(programResource, program, dashboardDataProvider);
                }
            }
            catch (ServerAccessException | IOException e) {
                // A load failure does not stop the run: the process is still built from the
                // programs added before the failure, possibly none of them.
                Logger.fatal(e);
            }
            catch (LicenseException e) {
                // ignored
            }

            // The provider's view uses objectId and name with an empty path.
            ProgramETLProcessProvider processProvider = new ProgramETLProcessProvider(
                new IdentifiableView(objectId, name, URIPath.NIL), task);

            ETLProcessCreator processCreator = processProvider.buildETLProcessCreator();
            ETLProcess process = processCreator.createETLProcess(processProvider, parameters,
                SystemVariableType.IS_FWH_REFRESH);


            // Both the temporary and the regular warehouse configuration are fetched for the same
            // objectId. The user name comes from the access bridge, which is obtained in a
            // privileged block.
            ETLProcessExecutor executor = new ETLProcessExecutor(
                processCreator.getTemporaryFinancialWarehouseConfig(objectId),
                processCreator.getFinancialWarehouseConfig(objectId), getAccessBridge().getUserName());

            // Fills the task's configurable variables from the parameters and the creator before
            // the executor runs. This is the same object that was passed to each data provider
            // above.
            FWHExecutionTaskUtil.fillConfigurationVariables(task.getConfigurableVariables(), parameters,
                processCreator, objectId);

            // This task is passed to the executor, which lets the run report through this logger
            // task.
            executor.execute(this, process, new FinancialWarehouseLockingClientHandler(null));
        }
        catch (ETLEngineExecutionException | com.calnolio.lisa.util.ImportValidationException | IOException | SQLException |
            FinancialWarehouseVerificationException e) {
            // Only the listed exception types are held here, and any other exception leaves
            // execute directly.
            exception = e;
        }

        try {
            if (exception != null) {
                // The logged message carries the oid and the exception's message data, and the
                // exception itself is passed as well.
                logger.logError(exception, (Data) UITextBlock.textDE("Fehler (OID '%1'): '%2'").param("%1", oid)
                    .param("%2", LNException.getMessageDataFrom(exception)).build());
            }
        }
        catch (final ServerAccessException e) {
            throw passThroughServerException(e);
        }
    }

    @Override
    public Optional<AutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException,
            IOException {
        // init runs before execute because execute logs through this task as soon as it starts.
        init(logger);

        execute();

        return Optional.empty();
    }

    private static SarahAccessBridge getAccessBridge() {
        // The bridge is used here only to supply the user name to ETLProcessExecutor.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }

    private static ServerAccessException passThroughServerException(ServerAccessException e) {
        // Returns its argument unchanged, so callers can write throw with it.
        return e;
    }

}
