package com.calnolio.common.ide.execution;

import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.engines.ExecutionEngine;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a program runs with: access to the system and the server, its configuration, the values
 * it works on, where its dashboards and form panels go, its log and the engine it hands its
 * output to.
 */
public class RuntimeEnvironment {

	@NotNull
	private final IDEExternalAccessManager externalAccessManager;
	@NotNull
	private final IDECommunicationHandler communicationHandler;
	@NotNull
	private final DialogExecutionConfiguration executionConfiguration;
	@NotNull
	private final DataProvider dataProvider;
	@NotNull
	private final DashboardHandler dashboardHandler;
	@NotNull
	private final FormPanelHandler formPanelHandler;
	@NotNull
	private final ProcessLogger processLogger;
	@Nullable
	private final ExecutionEngine executionEngine;
	@Nullable
	private final UIContext uiContext;
	private final boolean dialogExecution;

	/** An environment without engine and user interface context. */
	public RuntimeEnvironment(@NotNull IDEExternalAccessManager externalAccessManager, @NotNull IDECommunicationHandler communicationHandler,
			@NotNull DialogExecutionConfiguration executionConfiguration, @NotNull DataProvider dataProvider,
			@NotNull DashboardHandler dashboardHandler, @NotNull FormPanelHandler formPanelHandler, @NotNull ProcessLogger processLogger,
			boolean dialogExecution) {
		this(externalAccessManager, communicationHandler, executionConfiguration, dataProvider, dashboardHandler, formPanelHandler,
				processLogger, null, null, dialogExecution);
	}

	/**
	 * @param executionEngine the engine the program hands its output to (e.g. an import or a drill-down), or null
	 * @param uiContext       the context the program's dialogs open in, or null to run without
	 * @param dialogExecution whether the program is run from an execution dialog
	 */
	public RuntimeEnvironment(@NotNull IDEExternalAccessManager externalAccessManager, @NotNull IDECommunicationHandler communicationHandler,
			@NotNull DialogExecutionConfiguration executionConfiguration, @NotNull DataProvider dataProvider,
			@NotNull DashboardHandler dashboardHandler, @NotNull FormPanelHandler formPanelHandler, @NotNull ProcessLogger processLogger,
			@Nullable ExecutionEngine executionEngine, @Nullable UIContext uiContext, boolean dialogExecution) {
		this.externalAccessManager = externalAccessManager;
		this.communicationHandler = communicationHandler;
		this.executionConfiguration = executionConfiguration;
		this.dataProvider = dataProvider;
		this.dashboardHandler = dashboardHandler;
		this.formPanelHandler = formPanelHandler;
		this.processLogger = processLogger;
		this.executionEngine = executionEngine;
		this.uiContext = uiContext;
		this.dialogExecution = dialogExecution;
	}

	@NotNull
	public IDEExternalAccessManager getExternalAccessManager() {
		return externalAccessManager;
	}

	@NotNull
	public IDECommunicationHandler getCommunicationHandler() {
		return communicationHandler;
	}

	@NotNull
	public DialogExecutionConfiguration getExecutionConfiguration() {
		return executionConfiguration;
	}

	@NotNull
	public DataProvider getDataProvider() {
		return dataProvider;
	}

	@NotNull
	public DashboardHandler getDashboardHandler() {
		return dashboardHandler;
	}

	@NotNull
	public FormPanelHandler getFormPanelHandler() {
		return formPanelHandler;
	}

	@NotNull
	public ProcessLogger getProcessLogger() {
		return processLogger;
	}

	@Nullable
	public ExecutionEngine getExecutionEngine() {
		return executionEngine;
	}

	@Nullable
	public UIContext getUIContext() {
		return uiContext;
	}

	public boolean isDialogExecution() {
		return dialogExecution;
	}
}
