/*
 * Runs an IDE program as an assistant task in headless mode. start asks the
 * RuntimeEnvironmentProvider for an environment built from the stored data provider, a headless
 * dashboard handler, the program's file header and the caller's logger. It then starts the program
 * and keeps the returned execution context. kill shuts down that context and the data provider and
 * drops both references, so the task's data is gone afterwards.
 * DEFAULT_RUNTIME_ENVIRONMENT_PROVIDER is the stock way to build the environment.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.io.IDEFileHeader;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;

import calnolio.api.dashboard.fidataaccess.DataProvider;

import org.jetbrains.annotations.NotNull;

/**
 * An implementation of an assistant task
 *
 * <p>It opens a runtime environment through
 * a provided {@link RuntimeEnvironmentProvider} and delegates its start method to the
 * given program's {@link IDEProgram#start(RuntimeEnvironment)}-method
 */
public class IDEProgramTask implements AssistantTask {

    private final IdentifiableView resourceNode;
    private final IDEProgram program;
    /**
     * Not final because kill clears it, so a start after kill hands null to the provider.
     */
    private DataProvider dataProvider;
    /**
     * Null until start succeeds, and null again after kill.
     */
    private IDEExecutionContext executionContext;
    private final RuntimeEnvironmentProvider runtimeEnvironmentProvider;

    /**
     * A provider for a {@link RuntimeEnvironment}
     */
    @FunctionalInterface
    public interface RuntimeEnvironmentProvider {
        RuntimeEnvironment createRuntimeEnvironment(DataProvider dataProvider,
                                                    DashboardHandler dashboardTabHandler,
                                                    IDEFileHeader fileHeader,
                                                    ProcessLogger processLogger);
    }

    /**
     * The default runtime environment provider
     */
    public static RuntimeEnvironmentProvider DEFAULT_RUNTIME_ENVIRONMENT_PROVIDER = (dataProvider, tabHandler, fileHeader, processLogger) -> {
        // A new configuration and access manager are created on every call, so environments never
        // share them.
        final SummaClientEnvironmentConfiguration configuration = new SummaClientEnvironmentConfiguration();
        final ExecutableIDEExternalAccessManager manager = new ExecutableIDEExternalAccessManager(configuration);

        // The communication handler is fetched from the application component singleton each time
        // an environment is built, and form panels are always headless.
        return new RuntimeEnvironment(
                manager,
                getCommunicationHandler(),
                new DialogExecutionConfiguration(fileHeader),
                dataProvider,
                tabHandler,
                FormPanelHandler.HEAD_LESS,
                processLogger,
                false
        );
    };

    public IDEProgramTask(IdentifiableView resourceNode, IDEProgram program, DataProvider dataProvider, RuntimeEnvironmentProvider runtimeEnvironmentProvider) {
        this.resourceNode = resourceNode;
        this.program = program;
        this.dataProvider = dataProvider;
        this.runtimeEnvironmentProvider = runtimeEnvironmentProvider;
    }

    public void interrupt() {

    }

    @Override
    public void start(@NotNull ProcessLogger processLogger) throws AssistantExecutionException {
        try {
            // The dashboard handler is always headless, whatever provider is used.
            final RuntimeEnvironment runtimeEnvironment = runtimeEnvironmentProvider.createRuntimeEnvironment(dataProvider, DashboardHandler.HEAD_LESS, program.getFileHeader(), processLogger);
            executionContext = program.start(runtimeEnvironment);
        } catch (IDEProgramExecutionException e) {
            // Execution failures reach the caller wrapped as AssistantExecutionException, and
            // executionContext then keeps its previous value.
            throw new AssistantExecutionException(e);
        }
    }

    @Override
    public IdentifiableView getResourceNode() {
        return resourceNode;
    }

    @Override
    public void kill() {
        if (executionContext != null) {
            executionContext.shutdown();
        }
        // Both references are nulled after shutdown, so a repeated kill skips the shutdown calls.
        executionContext = null;

        if (dataProvider != null) {
            dataProvider.shutdown();
        }
        dataProvider = null;
    }

    private static IDECommunicationHandler getCommunicationHandler() {
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }
}
