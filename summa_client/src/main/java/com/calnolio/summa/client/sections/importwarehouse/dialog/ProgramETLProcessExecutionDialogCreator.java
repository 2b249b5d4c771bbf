package com.calnolio.summa.client.sections.importwarehouse.dialog;

import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.EnvironmentConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.io.IDEFileHeader;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.AbstractIDEProgramExecutionDialogCreator;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.DefaultDashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.common.ide.nodes.mainclasses.GUIRunnable;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.common.ide.nodes.mainclasses.ScriptMainClass;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.common.ide.nodes.ui.IDETheater;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;
import com.calnolio.lisa.widgets.processlogger.ui.StateCommunicator;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.ResourceServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutor;
import com.calnolio.summa.client.etl.fsa.FinancialWarehouseLockingClientHandler;
import com.calnolio.summa.client.misc.ConsolidatedFinancialStatementTreeUtils;
import com.calnolio.summa.client.sections.importwarehouse.FWHExecutionTaskUtil;
import com.calnolio.summa.client.sections.importwarehouse.executiontasks.IDEProgramExecutionTask;
import com.calnolio.summa.client.sections.script.etlprocesses.ProgramETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ProgramETLProcessCreator;
import com.calnolio.summa.client.sections.script.etlprocesses.ProgramETLProcessProvider;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.IOException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.ui_x.dialog.XDialog;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * An {@link XDialogCreator} that executes an {@link IDEProgram}.
 */
public final class ProgramETLProcessExecutionDialogCreator extends AbstractIDEProgramExecutionDialogCreator {

	/** The {@link EnvironmentConfiguration} that should be used */
	private final EnvironmentConfiguration environmentConfiguration = new SummaClientEnvironmentConfiguration();
	/** The {@link IDEExternalAccessManager} that is used to access external data */
	private final IDEExternalAccessManager accessManager;

	/** The {@link IdentifiableView} */
	private final IdentifiableView view;
	/** The script {@link AppContainer}s that represent the programs to execute */
	private final Iterable<AppContainer> containers;
	/** The {@link ExecutionParameter} */
	private final ExecutionParameter parameter;
	/** The {@link UUID} of the {@link ExecutionParameter} */
	private final UUID uuid;
	/** The {@link StateCommunicator} */
	private final StateCommunicator communicator;
	/** The {@link IDEExecutionContext}s for the executed {@link IDEProgram}s */
	private final Collection<IDEExecutionContext> executionContexts;

	/**
	 * Creates and initializes a new {@link ProgramETLProcessExecutionDialogCreator}.
	 * 
	 * @param uiContext
	 *            the {@link UIContext}
	 * @param view
	 *            the {@link IdentifiableView}
	 * @param parameter
	 *            the {@link ExecutionParameter}
	 * @param uuid
	 *            the {@link UUID} of the {@link ExecutionParameter}
	 * @param communicator
	 *            the {@link StateCommunicator}
	 * @throws ServerAccessException
	 *             is thrown if the {@link AppContainer}s cannot be read
	 * @throws LicenseException
	 * 			   is thrown if there is an invalid or missing license
	 */
	private ProgramETLProcessExecutionDialogCreator(final UIContext uiContext, final IdentifiableView view,
			ExecutionParameter parameter, UUID uuid, StateCommunicator communicator) throws ServerAccessException, LicenseException {
		// Fields are assigned in this order and initGUI runs last, so that containers, parameter,
		// communicator and uuid are all set before GUI setup starts.
		super(uiContext);

		this.accessManager = new ExecutableIDEExternalAccessManager(environmentConfiguration);

		this.executionContexts = new ArrayList<IDEExecutionContext>();
		this.view = view;

		try {
			this.containers = ServletAccess.get(ETLProcessPanelServlet.class)
					.readProgramContainerList(view.getObjectID());
		} catch (ServerAccessException e) {
			// The error is shown here and then rethrown, so no instance and no dialog are created
			// when the program list cannot be read.
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			throw e;
		}
		this.parameter = parameter;
		this.communicator = communicator;
		this.uuid = uuid;

		initGUI();
	}

	/**
	 * Creates and shows an {@link ProgramETLProcessExecutionDialogCreator} instance.
	 * 
	 * @param uiContext
	 *            the {@link UIContext}
	 * @param view
	 *            the {@link IdentifiableView}
	 * @param parameter
	 *            the {@link ExecutionParameter}
	 * @param uuid
	 *            the {@link UUID} of the {@link ExecutionParameter}
	 * @param communicator
	 *            the {@link StateCommunicator}
	 */
	public static void showDialog(final UIContext uiContext, final IdentifiableView view, final ExecutionParameter parameter, UUID uuid, StateCommunicator communicator) {
		try {
			XDialog dialog = createDialog(uiContext, view, parameter, uuid, communicator);
			dialog.show();
		} catch (ServerAccessException e) {
			LNExceptionDialogCreator.newDialog(uiContext)
					.withTitle(UIText.DE("Ausführen"))
					.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
		} catch (LicenseException e) {
			// A license failure is reported with the fixed license error message rather than with
			// the details of the exception.
			LNOptionPane.showErrorMessage(
					uiContext.getUiContainer(),
					UIText.DE("Ausführen"),
					LicenseException.ERROR_MESSAGE
				);
		}
	}

	/**
	 * Creates an {@link ProgramETLProcessExecutionDialogCreator} instance and its dialog.
	 * 
	 * @param uiContext
	 *            the {@link UIContext}
	 * @param view
	 *            the {@link IdentifiableView}
	 * @param parameter
	 *            the {@link ExecutionParameter}
	 * @param uuid
	 *            the {@link UUID} of the {@link ExecutionParameter}
	 * @param communicator
	 *            the {@link StateCommunicator}
	 * @throws ServerAccessException
	 *             is thrown if the {@link AppContainer}s cannot be read
	 * @throws LicenseException
	 * 			   is thrown if there is an invalid or missing license
	 */
	private static XDialog createDialog(final UIContext uiContext, final IdentifiableView view,
			final ExecutionParameter parameter, UUID uuid, 
			StateCommunicator communicator) throws ServerAccessException, LicenseException {
		final ProgramETLProcessExecutionDialogCreator dialogCreator = new ProgramETLProcessExecutionDialogCreator(
				uiContext, view, parameter, uuid, communicator);

		return createBuilder(uiContext, uiContext.getXWindow(), Text.NIL, true, dialogCreator)
				.create();
	}

	@Override
	protected void commit() {
		// Every started execution context is shut down when the dialog closes. The list is then
		// cleared so that a second call finds nothing left to shut down.
		executionContexts.forEach(IDEExecutionContext::shutdown);
		executionContexts.clear();
	}

	@Override
	protected void cancel() {
		// Cancel releases the contexts in the same way as commit, so started programs never
		// outlive the dialog whichever way it closes.
		executionContexts.forEach(IDEExecutionContext::shutdown);
		executionContexts.clear();
	}

	@Override
	protected ProcessLoggerExecutionPanel createProcessLoggerExecutionPanel() {
		IDEProgramExecutionTask programExecutionTask = createExecutionTask();
		ETLProcessTask etlTask = new ETLProcessTask(programExecutionTask);

		ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(getUIContext(), true,
				communicator, null, Text.NIL);
		// The hook receives both this creator and the same ETL task that is set on the panel.
		panel.setProcessLoggerTask(etlTask, "INFO.IDE_Program", new ProcessLoggerExecutionPanelHook(this, etlTask));
		return panel;
	}

	/**
	 * @return an {@link IDEProgramExecutionTask} that executes all {@link IDEProgram}s associated with the
	 *         {@link IdentifiableView}
	 */
	private IDEProgramExecutionTask createExecutionTask() {
		// Every program is read, wired to its data provider and, where it has a theater, started
		// here while the panel is being built, not later when the ETL task runs. Each container is
		// handled on its own, so a failure skips only that program and the loop goes on with the
		// next.
		IDEProgramExecutionTask executionTask = new IDEProgramExecutionTask(false, this::createRuntimeEnvironment,
				this::disableCloseButtonAndConfigurationPanel);
		for (AppContainer container : containers) {
			try {
				IdentifiableView programView = container.getBlueprint();
				IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(getUIContext(),
						programView, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);

				AbstractIDEDashboardDataProvider dataProvider = FWHExecutionTaskUtil.createDashboardDataProvider(
						programView.toString(), readResourceURIPath(), readTreeDimensions(), uuid, container.getModuleMap(),
						executionTask.getConfigurableVariables(), program.getProjectNode(), accessManager.getNodeResolver());
				// The task receives the map-delegating wrapper, while startProgram below receives
				// the unwrapped provider. Both are built over the same dashboard data provider.
				executionTask.addProgram(programView, program, new IDEMapDelegatingDataProvider(dataProvider));

				// The program is registered with the task before this call, so it takes part in
				// the ETL run even when startProgram finds no theater or fails to start it.
				startProgram(programView, program, dataProvider);
			} catch (ServerAccessException e) {
				// the program is skipped silently
			} catch (LicenseException e) {
				// A license failure for one program shows a message and the loop continues with
				// the next container.
				LNOptionPane.showErrorMessage(
						getUIContext().getXWindow(),
						UIText.DE("Ausführen"),
						LicenseException.ERROR_MESSAGE
					);
			} catch (IOException e) {
				// An IO failure while preparing this program shows its message, and the loop moves
				// on to the next container.
				LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Ausführen"), LNException.getMessageDataFrom(e));
			}
		}

		return executionTask;
	}

	/**
	 * {@link ProcessLoggerTask} that executes the {@link ProgramETLProcess}.
	 */
	private class ETLProcessTask extends ProcessLoggerTask {

		/** The {@link IDEProgramExecutionTask} */
		private final IDEProgramExecutionTask executionTask;

		/**
		 * Creates and initializes a new {@link ETLProcessTask}.
		 * 
		 * @param executionTask
		 *            the {@link IDEProgramExecutionTask} to use for retrieving variables
		 */
		private ETLProcessTask(IDEProgramExecutionTask executionTask) {
			super();
			this.executionTask = executionTask;
		}

		@Override
		public void execute() throws UserAbortedException {
			try {
				logProcess(UIText.DE("ETL-Prozess initialisieren"));
				ProgramETLProcessProvider processProvider = new ProgramETLProcessProvider(view, executionTask);
				ProgramETLProcessCreator processCreator = new ProgramETLProcessCreator();
				JDBCDatabaseConfig temporaryFinancialWarehouseConfig = processCreator
						.getTemporaryFinancialWarehouseConfig(processProvider.getEtlProcessNodeOID());
				JDBCDatabaseConfig financialWarehouseConfig = processCreator
						.getFinancialWarehouseConfig(processProvider.getEtlProcessNodeOID());

				// The configurable variables live in the same execution task that the process
				// provider holds. They are filled before createETLProcess so that the process is
				// created with them already set.
				FWHExecutionTaskUtil.fillConfigurationVariables(executionTask.getConfigurableVariables(), parameter,
						temporaryFinancialWarehouseConfig, financialWarehouseConfig);

				ProgramETLProcess etlProcess = processCreator.createETLProcess(processProvider, parameter,
						SystemVariableType.IS_FWH_REFRESH);
				ETLProcessExecutor etlProcessExecutor = new ETLProcessExecutor(temporaryFinancialWarehouseConfig,
						financialWarehouseConfig, getSarahAccessBridge().getUserName());
				etlProcessExecutor.execute(this, etlProcess,
						new FinancialWarehouseLockingClientHandler(ProgramETLProcessExecutionDialogCreator.this.getUIContext()));
			} catch (ETLEngineExecutionException | FinancialWarehouseVerificationException | SQLException
					| IOException e) {
				// ETL, verification, SQL and IO failures are written to the process log and end
				// the run without an exception. A UserAbortedException is not caught and still
				// reaches the caller.
				logError(e);
			}
		}
	}

	/**
	 * @return the new {@link RuntimeEnvironment} to use for executing the {@link IDEProgram}s
	 */
	private RuntimeEnvironment createRuntimeEnvironment(
			DataProvider dataProvider, DashboardHandler dashboardHandler, IDEFileHeader fileHeader, ProcessLogger processLogger) {
		// Programs run headless for form panels and use the access manager and communication
		// handler shared by this creator.
		return new RuntimeEnvironment(
				accessManager,
				getCommunicationHandler(),
				new DialogExecutionConfiguration(fileHeader),
				dataProvider,
				dashboardHandler,
				FormPanelHandler.HEAD_LESS,
				processLogger,
				true
			);
	}

	/**
	 * @return the {@link IDECommunicationHandler} to use for accessing the server
	 */
	private IDECommunicationHandler getCommunicationHandler() {
		return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
	}

	/**
	 * @return the {@link URIPath} to the resource of the {@link IdentifiableView}
	 */
	private URIPath readResourceURIPath() {
		try {
			return ServletAccess.get(ResourceServlet.class).readURIPathToResource(view.getObjectID());
		} catch (ServerAccessException e) {
			// Any read error is shown without a UI context. The empty path is then returned so
			// that program setup goes on without a resource path.
			ServerAccessUIUtil.showErrorMessage(null, e);
			return URIPath.NIL;
		}
	}

	/**
	 * @return the {@link Map} containing the {@link URIPath}s to the {@link TreeDimension}s associated with the
	 *         {@link IdentifiableView}
	 */
	private Map<TreeDimension, URIPath> readTreeDimensions() {
		try {
			return ConsolidatedFinancialStatementTreeUtils.readTreeDimensions(view);
		} catch (ServerAccessException e) {
			// When the dimensions cannot be read, an empty map is returned without a message and
			// the programs are set up without tree dimensions.
			return Collections.emptyMap();
		}
	}

	/**
	 * Starts the given {@link IDEProgram}.
	 * 
	 * @param programView
	 *            the {@link IdentifiableView} related to the {@link IDEProgram}
	 * @param program
	 *            the {@link IDEProgram} to start
	 * @param dataProvider
	 *            the {@link AbstractIDEDashboardDataProvider} that is used to provide dashboard data
	 */
	private void startProgram(IdentifiableView programView, IDEProgram program, DataProvider dataProvider) {
		// The cast assumes that the program's main class is a ScriptMainClass. Any other main
		// class type fails here with a ClassCastException.
		ScriptMainClass mainClass = (ScriptMainClass) program.findMainClass();
		IDETheater theater = mainClass.getExecutionTheaterNode(accessManager.getNodeResolver());
		// A program without an execution theater is skipped without a message. It stays registered
		// with the task but gets no execution context.
		if (theater != null) {
			ProjectNode projectNode = program.getProjectNode();
			DefaultDashboardHandler dashboardHandler = new DefaultDashboardHandler(getUIContext(),
					program.getFileHeader().getProgramName(),
					(panel, flags) -> addDashboardPanel(panel, programView.getNameData()));
			try {
				IDEExecutionContext executionContext = IDEProgram.start(createRuntimeEnvironment(
						dataProvider, dashboardHandler, program.getFileHeader(), ProcessLogger.EMPTY), new GUIRunnable(projectNode, theater),
						projectNode);

				// A context is recorded only after a successful start, so commit and cancel shut
				// down only programs that are actually running.
				executionContexts.add(executionContext);
			} catch (IDEProgramExecutionException e) {
				// A start failure is reported in a dialog and does not stop the remaining programs
				// from being set up.
				LNExceptionDialogCreator.newDialog(getUIContext()).withTitle(Text.NIL)
						.withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).show();
			}
		}
	}

	/**
	 * @return the {@link SarahAccessBridge} instance
	 */
	private static SarahAccessBridge getSarahAccessBridge() {
		// The bridge instance is obtained inside a privileged block. Only the user name it returns
		// is used, and it is passed to the ETL executor.
		return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
	}

}
