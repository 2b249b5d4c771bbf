/*
 * Runs every node container of an auto-execution context as an assistant task, with all output
 * going to one process logger, and reports a fixed OK state once all containers finish.
 * executeAutoTaskAndGetResult hands the logger to init and then walks the containers in the
 * context's order. createTask turns each container into a task, which is started with the shared
 * logger and killed afterwards, even on failure. IDE containers get a program read from their
 * blueprint, a data provider built from the container's data, and a headless runtime environment
 * that a callback builds when the task asks for it. Youniversal app containers get their own task
 * type, and the first exception ends the whole run.
 */
package com.calnolio.summa.client.sections.project;

import com.calnolio.actor.ActorAddress;
import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.io.IDEFileHeader;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.actor.StageApplicationComponent;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.sarah.client.autoexecute.AutoExecutable;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task.YouniversalAppAssistantTask;
import com.calnolio.summa.client.misc.ConsolidatedFinancialStatementTreeUtils;
import com.calnolio.summa.client.program.AssistantExecutionException;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.client.program.IDEProgramTask;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext.IDENodeContainer;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext.NodeContainer;
import com.calnolio.summa.shared.autoexecute.YouniversalAppAssistantContainer;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;

import calnolio.api.dashboard.data.DashboardDataKey;
import calnolio.api.dashboard.fidataaccess.DataProvider;

import org.jetbrains.annotations.NotNull;

public class SimpleAssistantAutoExecutionTask<T extends ProcessLogger, R extends AutoExecutableResult>
        extends ProcessLoggerTask<T>
        implements AutoExecutable<ExecutionStateAutoExecutableResult> {

    /**
     * Source of the containers to run; they are read in the order the context returns them.
     */
    private final SimpleAssistantAutoExecutionContext context;
    /**
     * The same logger goes to init, to every task's start and to every runtime environment, so one
     * run writes into one logger; subclasses read it through getLogger.
     */
    private final T logger;

    public SimpleAssistantAutoExecutionTask(SimpleAssistantAutoExecutionContext context, @NotNull T logger) {
        this.context = context;
        this.logger = logger;
    }

    @Override
    public Optional<ExecutionStateAutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException, IOException,
            ServerAccessException {
        // The logger is handed to the inherited init before the first container starts.
        init(logger);
        runNodeContainers();
        // The state here is always OK: errors that were only logged, and not thrown, still give
        // OK. StorableAssistantAutoExecutionTask replaces this result with the state its logger
        // tracked.
        return Optional.of(new ExecutionStateAutoExecutableResult(StateOwner.ExecutionState.OK));
    }

    public void execute() throws UserAbortedException {
        // Only executeAutoTaskAndGetResult can run this task; this entry point always throws.
        throw new UnsupportedOperationException(
                "not supported: execution is handled in method 'autoexecuteAndGetResult()'");
    }

    /**
     * Gets the {@link ProcessLogger} that is used for the task.
     *
     * @return The {@link ProcessLogger} that is used for the task.
     */
    final T getLogger() {
        return logger;
    }

    private void runNodeContainers() throws ServerAccessException, IOException {
        // Containers run one after another; the first exception stops the loop, and the containers
        // after it never run.
        for (NodeContainer container : context.getNodeContainers()) {
            runContainer(container);
        }
    }

    private void runContainer(NodeContainer container) throws ServerAccessException, IOException {
        // Creation happens outside the try, so if createTask throws there is no task and nothing
        // is killed.
        AssistantTask task = createTask(container);
        try {
            task.start(logger);
        } catch (AssistantExecutionException e) {
            // AssistantExecutionException is wrapped so that callers see only the declared
            // exception types.
            throw new ServerAccessException(e);
        } finally {
            // kill runs on success and on every exception, so each task is released before the
            // next container starts or before the exception leaves this method.
            task.kill();
        }
    }

    private AssistantTask createTask(NodeContainer unknownContainer) throws IOException, ServerAccessException {
        // The task type is chosen by the container's runtime type, and IDE containers are checked
        // first. Any other type ends in IllegalStateException; a null container fails with
        // NullPointerException at the getClass call.
        if (unknownContainer instanceof IDENodeContainer) {
            try {
                // Read the IDEProgram
                IDENodeContainer container = (IDENodeContainer) unknownContainer;
                IdentifiableView blueprint = container.getBlueprint();
                // The cast relies on the IDE program resource creator producing an IDEProgram.
                IDEProgram program = (IDEProgram) ResourceManager.getInstance()
                        .readResource(null, blueprint, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);

                // Create environment
                ExecutableIDEExternalAccessManager manager = new ExecutableIDEExternalAccessManager(
                        new SummaClientEnvironmentConfiguration());
                // One manager instance is shared: the data provider resolves nodes through its
                // node resolver, and the runtime environment receives the manager itself.
                AbstractIDEDashboardDataProvider provider = createDataProvider(container, program.getProjectNode(), manager);
                // The environment is not built here but only when IDEProgramTask invokes the
                // callback. Only the callback's handler and header arguments are passed on;
                // manager and provider are the captured locals.
                return new IDEProgramTask(container.getAssistantNode(), program, provider,
                        (theProvider, theHandler, theHead, theLogger) ->
                                createRuntimeEnvironment(manager, provider, theHandler, theHead, theLogger)
                );
            } catch (LicenseException e) {
                // A LicenseException from reading the program or building the provider reaches
                // callers as a ServerAccessException.
                throw new ServerAccessException(e);
            }
        }
        try {
            if (unknownContainer instanceof YouniversalAppAssistantContainer) {
                // A LicenseException from this constructor is rethrown as it is, not wrapped as in
                // the IDE branch.
                return new YouniversalAppAssistantTask((YouniversalAppAssistantContainer) unknownContainer, null);
            }
        } catch (LicenseException e) {
            throw toLicenseException(e);
        }
        throw new IllegalStateException("Unhandled Assistant Container Class: " + unknownContainer.getClass());
    }

    private RuntimeEnvironment createRuntimeEnvironment(IDEExternalAccessManager manager, DataProvider provider,
            DashboardHandler handler, IDEFileHeader header, ProcessLogger logger) {
        // Both the dashboard and the form panel handler are the HEAD_LESS constants. The header
        // becomes a DialogExecutionConfiguration, and the task's own logger field is passed along.
        return new RuntimeEnvironment(manager,
                getCommunicationHandler(),
                new DialogExecutionConfiguration(header),
                provider,
                DashboardHandler.HEAD_LESS,
                FormPanelHandler.HEAD_LESS,
                this.logger,
                false);
    }

    private IDECommunicationHandler getCommunicationHandler() {
        // The handler is fetched from the application component singleton on each call, not
        // cached.
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }

    /**
     * Creates the {@link DataProvider} for the program of the given container. The returned provider wraps an
     * {@link IDEDashboardDataProvider} and delegates to the program data map of the container.
     *
     * @param container                  The {@link IDENodeContainer}
     * @param node                       The {@link ProjectNode} of the IDEProgram.
     * @param manager                    The manager for external data lookup.
     * @return The {@link DataProvider} for the executable.
     * @throws ServerAccessException
     */
    private AbstractIDEDashboardDataProvider createDataProvider(IDENodeContainer container, ProjectNode node,
                                                                IDEExternalAccessManager manager) throws ServerAccessException {

        IdentifiableView blueprint = container.getBlueprint();
        URIPath masterPath = container.getMasterPath();
        Map<DashboardDataKey, Data> programDataMap = container.getProgramDataMap();

        // get variable values from current top level blueprint
        Map<TreeDimension, URIPath> treeDimensions = ConsolidatedFinancialStatementTreeUtils
                .readTreeDimensions(blueprint);
        // Group, accounting area and time level paths come from the tree dimensions read off the
        // blueprint, so a dimension missing from that map is passed as null. The blueprint's
        // toString becomes the script name.
        SummaClientSystemVariableInformation systemVarInfo = new SummaClientSystemVariableInformation
                .SummaClientSystemVariableInformationBuilder()
                .setScriptName(VarChar.valueOf(blueprint.toString()))
                .setMasterPath(masterPath)
                .setGroupPath(treeDimensions.get(TreeDimension.GROUP))
                .setAccountingAreaPath(treeDimensions.get(TreeDimension.ACCOUNTING_AREA))
                .setTimeLevelPath(treeDimensions.get(TreeDimension.TIME_LEVEL))
                .setExecutionInstanceUUID(container.getExecutionInstanceUUID())
                .setModuleMap(container.getModuleMap())
                .build();
        IDEDashboardDataProvider ideProvider = new IDEDashboardDataProvider(node, manager.getNodeResolver(), systemVarInfo);
        return new IDEMapDelegatingDataProvider(ideProvider, programDataMap);
    }

    private void  stopActor(@NotNull ActorAddress address) {
        StageApplicationComponent.getInstance().stopActorSync(address);
    }

    // Returns the given exception unchanged so that the caller can rethrow it.
    private static LicenseException toLicenseException(LicenseException e) {
        return e;
    }
}
