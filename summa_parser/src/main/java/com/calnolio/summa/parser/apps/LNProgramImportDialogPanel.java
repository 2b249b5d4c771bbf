/*
 * Hosts an import dialog as tabs: a configuration tab wrapping the given DefaultImportDialogPanel,
 * plus one tab for each dashboard that the configured apps open. initialize loads each app
 * container's blueprint as an IDE program and starts it with a runtime environment that carries
 * one shared execution-instance UUID. Each dashboard an app requests is routed into
 * addDashboardPanel. An edit toolbar tracks the current dashboard tab, can veto tab switches and
 * decides whether the import may start. deactivate kills every dashboard and shuts down every
 * started execution.
 */
package com.calnolio.summa.parser.apps;

import com.calnolio.common.ide.dashboard.ConfigurableDataProvider;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.DefaultDashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.widgets.EditButtonToolbarPanel;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.beans.VetoException;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.tabbedpane.DefaultLNTabbedPaneModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelEvent;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPaneModelListener;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.RuntimeEnvironmentBuilder;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.client.program.ProgramUtil;
import com.calnolio.summa.client.sections.importconfiguration.ImportDialogPanel;
import com.calnolio.summa.parser.util.DefaultImportDialogPanel;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.DataUtils;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;
import ln.base_log.Logger;

import calnolio.api.dashboard.DashboardPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LNProgramImportDialogPanel implements ImportDialogPanel {

    private final List<DashboardPanel> dashboardPanels = new ArrayList<>();

    private final Collection<IDEExecutionContext> executionContexts = new ArrayList<>();

    private final Map<IDEProgram, ConfigurableDataProvider> dataProviderMap = new HashMap<>();

    private final DefaultLNTabbedPaneModel tabbedPaneModel = new DefaultLNTabbedPaneModel();
    private final LNTabbedPane tabbedPane = new LNTabbedPane(tabbedPaneModel, 1);
    private final DefaultImportDialogPanel importDialogPanel;
    private final List<AppContainer> appContainers;
    private final EditButtonToolbarPanel editButtonToolbar;

    /**
     * NIL means no instance exists yet; getOrCreateExecutionInstanceUUID replaces it lazily, and a
     * restored import context may set it beforehand.
     */
    private UUID executionInstanceUUID = UUID.NIL;

    public LNProgramImportDialogPanel(DefaultImportDialogPanel importDialogPanel, List<AppContainer> appContainers) {
        this.importDialogPanel = importDialogPanel;
        this.appContainers = appContainers;
        // The toolbar asks for the current dashboard through this supplier, which yields null
        // while the configuration tab is selected.
        editButtonToolbar = new EditButtonToolbarPanel(this::getCurrentDashboardPanel);

        tabbedPaneModel.addLNTabbedPaneModelListener(new LNTabbedPaneModelListener() {
            @Override
            public void modelWillChange(LNTabbedPaneModelEvent lntpme) throws VetoException {
                // Throwing a VetoException cancels the tab change whenever the toolbar reports
                // that the current tab may not be left.
                if (!editButtonToolbar.canChangeTab()) {
                    throw new VetoException();
                }
            }

            @Override
            public void modelChanged(LNTabbedPaneModelEvent lntpme) {
                editButtonToolbar.updateEditModeButtons();
            }
        });

        tabbedPane.setAdditionalFirstComponent(editButtonToolbar);
        editButtonToolbar.updateEditModeButtons();
    }

    @Override
    public void initialize() {
        importDialogPanel.setFormPanelType(FormPanel.FormPanelType.FORM_PANEL);
        tabbedPaneModel.addTab(importDialogPanel, UIText.DE("Konfiguration"));

        // Each container is handled on its own: server-access and license failures are silently
        // skipped, other failures are logged, and the loop continues with the next container.
        for (AppContainer appContainer : appContainers) {
            try {
                IdentifiableView identifiableView = appContainer.getBlueprint();
                IDEProgram program = (IDEProgram) ResourceManager.getInstance()
                        .readResource(null, identifiableView, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);

                // When no runnable can be extracted, the result is null and the program is not
                // started.
                IDERunnable runnable = ProgramUtil.unwrapTheaterRunnable(program, ProgramUtil.EXECUTION_THEATER_EXTRACTOR);

                if (runnable != null) {
                    UIContext uiContext = UIController.getInstance().getCurrentUIContainer().getUIContext();

                    // All programs share the execution-instance UUID, which is created on the
                    // first start if none was set, so the import context later built by the
                    // controller carries the same value; each dashboard request gets a handler
                    // that adds its panel through addDashboardPanel.
                    IDEExecutionContext executionContext = IDEProgram.start(new RuntimeEnvironmentBuilder(program)
                            .setExecutionInstanceUUID(getOrCreateExecutionInstanceUUID())
                            .setDashboardHandler(dashboardName -> new DefaultDashboardHandler(uiContext, dashboardName, dashboardPanels, this::addDashboardPanel))
                            .setModuleMap(appContainer.getModuleMap())
                            .build(), runnable, program.getProjectNode());

                    executionContexts.add(executionContext);
                }
            } catch (ServerAccessException | LicenseException ex) {
                // nop
            } catch (IOException | IDEProgramExecutionException ex) {
                // I/O and execution errors are logged as fatal, but the remaining containers are
                // still processed.
                Logger.fatal(ex);
            }
        }
    }

    public Map<IDEProgram, ConfigurableDataProvider> getDataProviderMap() {
        return dataProviderMap;
    }

    @Override
    public void activate() {
        importDialogPanel.activate();
    }

    @Override
    public void deactivate() {
        importDialogPanel.deactivate();

        // Dashboards and executions exist only while the dialog is active and are torn down here.
        disposeDashboards();
    }

    @Override
    public LNPanel getJPanel() {
        return tabbedPane;
    }

    public void setExecutionInstanceUUID(UUID executionInstanceUUID) {
        this.executionInstanceUUID = executionInstanceUUID;
    }

    /**
     * Creates the UUID at most once; later calls return the same value until
     * setExecutionInstanceUUID replaces it.
     */
    public UUID getOrCreateExecutionInstanceUUID() {
        if (executionInstanceUUID.isNIL()) {
            executionInstanceUUID = DataUtils.createUUID();
        }

        return executionInstanceUUID;
    }

    /**
     * Starting is allowed under the same condition that lets the toolbar leave the current tab.
     */
    public boolean canStart() {
        return editButtonToolbar.canChangeTab();
    }

    /**
     * Callback for the dashboard handlers: records the panel for later disposal, opens it as a new
     * tab titled with name, and lets the toolbar listen to it.
     */
    protected final void addDashboardPanel(DashboardPanel dashboardPanel, @NotNull Data name) {
        dashboardPanels.add(dashboardPanel);
        tabbedPaneModel.addTab(dashboardPanel, name);

        editButtonToolbar.addMainStageListener(dashboardPanel);
    }

    private void disposeDashboards() {
        // Panels are killed before the executions are shut down; both collections are emptied, so
        // a second call has nothing left to dispose.
        for (DashboardPanel dashboardPanel : dashboardPanels) {
            dashboardPanel.kill();
        }

        dashboardPanels.clear();

        executionContexts.forEach(IDEExecutionContext::shutdown);
        executionContexts.clear();
    }

    @Nullable
    private DashboardPanel getCurrentDashboardPanel() {
        Component currentTab = tabbedPaneModel.getCurrentTab();
        return currentTab instanceof DashboardPanel ? (DashboardPanel) currentTab : null;
    }
}
