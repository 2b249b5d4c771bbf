/*
 * Builds one LNFWHJDBCParserETLProcessContext per referenced view and, during construction, starts
 * the programs named in each context's data provider map, collecting their execution contexts. All
 * contexts share one execution instance UUID, taken from the import context when one is given and
 * freshly created otherwise. The tabbed pane holds a configuration tab, and each program gets a
 * dashboard handler sharing the dashboardPanels list and the tab model. deactivate kills those
 * dashboards and shuts down the execution contexts; activate only reactivates the configuration
 * panel and starts no program again.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.DefaultDashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.program.ProgramUtil;
import com.calnolio.summa.parser.util.DefaultImportDialogPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import ln.base_data.DataUtils;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_log.Logger;

import calnolio.api.dashboard.DashboardPanel;
import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Program-based dialog panel for LNFWH source dimensions.
 * In contrast to other {@link ContextListDialogPanel}s, an LNFWHProgramBasedDialogPanel is responsible
 * for starting its involved {@link IDEProgram}s.<br/>
 * It holds one {@link LNFWHJDBCParserETLProcessContext} per referenced program and a configuration
 * {@link #importDialogPanel panel}.
 * On deactivation of the dialog panel, every dashboard running within the started programs will be killed.
 */
public class LNFWHProgramBasedDialogPanel implements ContextListDialogPanel {
	/**
	 * Shared with every DefaultDashboardHandler created in createRuntimeEnvironment; shutdown
	 * kills whatever it holds and then empties it.
	 */
	private final List<DashboardPanel> dashboardPanels = new ArrayList<DashboardPanel>();
	/**
	 * Receives a context only after IDEProgram.start returns without an exception, so shutdown
	 * touches only programs that were actually started.
	 */
	private final Collection<IDEExecutionContext> executionContexts = new ArrayList<IDEExecutionContext>();
	private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
	private final LNTabbedPane tabbedPane = new LNTabbedPane(tabbedPaneModel, 1);
	private final DefaultImportDialogPanel importDialogPanel;
	/**
	 * The same value is handed to every ETL process context this panel creates.
	 */
	private final UUID executionInstanceUUID;
	private final List<LNFWHJDBCParserETLProcessContext> etlProcessContexts = new ArrayList<LNFWHJDBCParserETLProcessContext>();

	public LNFWHProgramBasedDialogPanel(DefaultImportDialogPanel defaultImportDialogPanel,
	      LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext importContext,
	      List<IdentifiableView> referenceList) throws ImportValidationException {
		super();
		this.importDialogPanel = defaultImportDialogPanel;
		// Must be set before createContexts, which passes it to each context; a null importContext
		// yields a newly created UUID.
		this.executionInstanceUUID = importContext == null ? DataUtils.createUUID() : importContext
		      .getExecutionInstanceUUID();
		// Contexts come first because startPrograms finds the programs through their data provider
		// maps; if createContexts throws ImportValidationException, no program has been started
		// yet.
		createContexts(importContext, referenceList);
		startPrograms();
	}

	public void activate() {
		importDialogPanel.activate();
	}

	public void deactivate() {
		// The configuration panel is released before the programs are stopped; since shutdown
		// clears both lists, a second deactivate only repeats importDialogPanel.deactivate.
		importDialogPanel.deactivate();
		shutdown();
	}

	@Override
	public LNPanel getJPanel() {
		return tabbedPane;
	}

	@Override
	public List<LNFWHJDBCParserETLProcessContext> getETLProcessContextList() {
		// Returns the internal list itself, one entry per reference in the order of the
		// constructor's referenceList.
		return etlProcessContexts;
	}

	public UUID getExecutionInstanceUUID() {
		return executionInstanceUUID;
	}

	/**
	 * Adds the configuration tab and starts every {@link IDEProgram} referenced in each
	 * {@link LNFWHJDBCParserETLProcessContext} with its {@link DataProvider}; the dashboards of the
	 * started programs are shown in the tabbed pane.
	 */
	private void startPrograms() {
		// The configuration tab is added before any program is started, so it precedes any tab the
		// dashboard handlers add to the same model.
		importDialogPanel.setFormPanelType(FormPanel.FormPanelType.FORM_PANEL);
		tabbedPaneModel.addTab(importDialogPanel, UIText.DE("Konfiguration"));
		for (LNFWHJDBCParserETLProcessContext etlProcessContext : etlProcessContexts) {
			for (Map.Entry<IdentifiableView, DataProvider> entry : etlProcessContext.getDataProviderMap()
			      .entrySet()) {
				IdentifiableView programRef = entry.getKey();
				// A failure affects only its own entry: server access and license failures skip
				// that program silently, read and execution failures are logged as fatal, and the
				// loop continues with the next program.
				try {
					IDEProgram ideProgram = (IDEProgram)ResourceManager.getInstance()
					      .readResource(null, programRef, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
					IDERunnable runnable = ProgramUtil.unwrapTheaterRunnable(ideProgram,
					      ProgramUtil.EXECUTION_THEATER_EXTRACTOR);
					// Each program gets its own runtime environment built around the data provider
					// it is paired with in the map.
					IDEExecutionContext context = IDEProgram.start(createRuntimeEnvironment(ideProgram,
					      entry.getValue()), runnable, ideProgram.getProjectNode());
					executionContexts.add(context);
				} catch (ServerAccessException e) {
					// ignore
				} catch (LicenseException e) {
					// ignore
				} catch (IOException e) {
					Logger.fatal(e);
				} catch (IDEProgramExecutionException e) {
					Logger.fatal(e);
				}
			}
		}
	}

	private void createContexts(LNFWHJDBCParserETLProcessContext.ETLProcessContextImportContext importContext,
	      List<IdentifiableView> referenceList) throws ImportValidationException {
		for (IdentifiableView ref : referenceList) {
			// Each context is built from the reference's object ID and name, tagged with
			// IS_FWH_REFRESH; an empty referenceList leaves no contexts, so startPrograms then
			// adds only the configuration tab.
			LNFWHJDBCParserETLProcessContext context = new LNFWHJDBCParserETLProcessContext(ref.getObjectID(),
			      ref.getNameData(), SystemVariableType.IS_FWH_REFRESH, executionInstanceUUID, importContext);
			etlProcessContexts.add(context);
		}
	}

	private void shutdown() {
		// Dashboards are killed before the execution contexts are shut down, and both lists are
		// cleared so a repeated call finds nothing left to stop.
		for (DashboardPanel dashboard : dashboardPanels) {
			dashboard.kill();
		}
		dashboardPanels.clear();
		for (IDEExecutionContext executionContext : executionContexts) {
			executionContext.shutdown();
		}
		executionContexts.clear();
	}

	private RuntimeEnvironment createRuntimeEnvironment(IDEProgram ideProgram,
	      DataProvider dataProvider) {
		// Every program gets a fresh configuration and external access manager; the dashboard
		// handler receives the current UI context, the program name, and the shared dashboard list
		// and tab model.
		SummaClientEnvironmentConfiguration configuration = new SummaClientEnvironmentConfiguration();
		ExecutableIDEExternalAccessManager externalAccessManager = new ExecutableIDEExternalAccessManager(
		      configuration);
		DefaultDashboardHandler dashboardHandler = new DefaultDashboardHandler(UIController
		      .getInstance().getCurrentUIContainer().getUIContext(), ideProgram.getFileHeader()
		      .getProgramName(), dashboardPanels, tabbedPaneModel);
		return new RuntimeEnvironment(externalAccessManager,
		      getCommunicationHandler(), new DialogExecutionConfiguration(ideProgram.getFileHeader()),
		      dataProvider, dashboardHandler, FormPanelHandler.HEAD_LESS, ProcessLogger.EMPTY, false);
	}

	private IDECommunicationHandler getCommunicationHandler() {
		// All runtime environments use the communication handler of the application-wide component
		// instance.
		return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
	}
}
