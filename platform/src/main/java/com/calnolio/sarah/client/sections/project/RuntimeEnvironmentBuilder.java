package com.calnolio.sarah.client.sections.project;

import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;

import java.util.Collections;
import java.util.Map;
import java.util.function.Function;

import ln.base_data.i18n.UIName;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.base_data.text.Name;
import ln.base_data.text.VarChar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the environment a program runs with in the client: the client's access manager and
 * communication handler, the program's own variables (named after the program, with the
 * execution instance and module map given here), form panels without user interface and the
 * dashboard handler made for the program's name (without user interface unless one is set).
 */
public class RuntimeEnvironmentBuilder {

	@NotNull
	private final IDEProgram program;
	@NotNull
	private UUID executionInstanceUUID = UUID.NIL;
	@NotNull
	private Map<Name, Int32> moduleMap = Collections.emptyMap();
	@NotNull
	private Function<UIName, DashboardHandler> dashboardHandlerFactory = name -> DashboardHandler.HEAD_LESS;

	public RuntimeEnvironmentBuilder(@NotNull IDEProgram program) {
		this.program = program;
	}

	public RuntimeEnvironmentBuilder setExecutionInstanceUUID(@Nullable UUID executionInstanceUUID) {
		this.executionInstanceUUID = executionInstanceUUID == null ? UUID.NIL : executionInstanceUUID;
		return this;
	}

	public RuntimeEnvironmentBuilder setModuleMap(@Nullable Map<Name, Int32> moduleMap) {
		this.moduleMap = moduleMap == null ? Collections.emptyMap() : moduleMap;
		return this;
	}

	/** @param factory makes the handler for the dashboards, from the program's name */
	public RuntimeEnvironmentBuilder setDashboardHandler(@NotNull Function<UIName, DashboardHandler> factory) {
		this.dashboardHandlerFactory = factory;
		return this;
	}

	@NotNull
	public RuntimeEnvironment build() {
		ExecutableIDEExternalAccessManager accessManager = new ExecutableIDEExternalAccessManager(new SummaClientEnvironmentConfiguration());
		UIName programName = program.getFileHeader().getProgramName();
		SummaClientSystemVariableInformation systemVariables = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
				.setScriptName(VarChar.valueOf(programName.toString()))
				.setExecutionInstanceUUID(executionInstanceUUID)
				.setModuleMap(moduleMap)
				.build();
		IDEMapDelegatingDataProvider dataProvider = new IDEMapDelegatingDataProvider(
				new IDEDashboardDataProvider(program.getProjectNode(), accessManager.getNodeResolver(), systemVariables));
		return new RuntimeEnvironment(accessManager, AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler(),
				new DialogExecutionConfiguration(program.getFileHeader()), dataProvider, dashboardHandlerFactory.apply(programName),
				FormPanelHandler.HEAD_LESS, ProcessLogger.EMPTY, false);
	}
}
