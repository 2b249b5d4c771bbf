/*
 * Hosts a dashboard in a detail-panel tab by loading the program attached to the current explorer
 * node and running its GUI runnable, or shows a status panel when the app is not yet initialized
 * or is marked for deletion. initDPSection must run first, because it supplies the section model
 * and context that activate and reload use. activate registers listeners and calls reload. reload
 * tears down the old panel and, for an INITIALIZED app, requests the program asynchronously with
 * this tab as the callback. resourceLoaded builds a runtime environment that names this tab as its
 * DashboardHandler, so the panel comes back through dashboardPanelCreated. From then on,
 * stage-controller state changes are mirrored into the EditModeButtonHandler, and deactivate
 * undoes all of this.
 */
package com.calnolio.summa.client.program;

import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEMapDelegatingDataProvider;
import com.calnolio.common.ide.execution.ExecutableIDEExternalAccessManager;
import com.calnolio.common.ide.execution.RuntimeEnvironment;
import com.calnolio.common.ide.execution.configuration.DialogExecutionConfiguration;
import com.calnolio.common.ide.external.IDECommunicationHandler;
import com.calnolio.common.ide.external.IDEExternalAccessManager;
import com.calnolio.common.ide.io.IDEFileHeader;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.DashboardHandler;
import com.calnolio.common.ide.nodes.mainclasses.FormPanelHandler;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.common.ide.nodes.mainclasses.IDERunnable;
import com.calnolio.common.ide.nodes.structure.ProjectNode;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.beans.VetoException;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.LNButton;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.layout.DefaultFormAlignment;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.lisa.widgets.util.ProgressIndicator;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.IDEProgramTaskGroup;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.client.view.RQLDPSectionModelLockHolder;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.ProgramNodeExecutionContainer;
import com.calnolio.sarah.shared.misc.NodeInfoContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.summa.client.misc.ConsolidatedFinancialStatementTreeUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.function.Supplier;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;
import ln.base_util.EqualsAndHashCodeUtil;

import calnolio.api.dashboard.DashboardElement;
import calnolio.api.dashboard.DashboardPanel;
import calnolio.api.dashboard.DashboardStage;
import calnolio.api.dashboard.StageController;
import calnolio.api.dashboard.configuration.SceneConfiguration;
import calnolio.api.dashboard.context.DashboardStageHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DashboardTab extends DPSectionTab implements DashboardHandler, ResourceManager.ResourceLoaderCallback<IDEProgram> {
    /**
     * Shown only while a load is in progress and the app state is INITIALIZED (see
     * updateVisibility).
     */
    private final ProgressIndicator progressIndicator = new ProgressIndicator();
    /**
     * Holds the dashboard panel in its BorderLayout center; reload empties it before every load so
     * at most one panel is inside.
     */
    private final InnerFormPanel dashboardHolder = new InnerFormPanel(new BorderLayout());
    /**
     * Visible only for the CREATED and DELETING app states; it shares the layout cell with the
     * dashboard holder and the progress indicator.
     */
    private final FormPanel statusPanel = new FormPanel(true);
    private final LNLabel statusLabel = new LNLabel(UIName.NIL);
    /**
     * Visible only in the CREATED state; its action runs the initial task for the current explorer
     * node.
     */
    private final LNButton initializeButton = new LNButton(UIName.DE("Initialisieren"));
    private final GUIRunnableExtractor runnableExtractor;
    private final EditModeButtonHandler editModeButtonHandler;
    /**
     * Any change of the section model's "name" property rebuilds the dashboard (subject to the
     * edit-mode guard in reload).
     */
    private final PropertyChangeListener nameChangeListener = event -> reload();
    /**
     * Taken from the loaded program's file header in resourceLoaded; getDashboardName falls back
     * to NIL if it is null.
     */
    private transient UIName dashboardName = UIName.NIL;
    /**
     * Queried afresh each time a runtime environment is built, so every program start gets the
     * UUID current at that moment.
     */
    private final Supplier<UUID> executionInstanceUUIDSupplier;
    /**
     * Decides the app state from the section model; DEFAULT_APP_STATE_FUNCTION always answers
     * INITIALIZED.
     */
    private final Function<DPSectionModel, AppsServlet.AppState> appStateFunction;
    /**
     * When false, detailPanel is never created and stays null, so every use of it is guarded by
     * this flag.
     */
    private final boolean detailsEnabled;
    private DetailPanelContext<IdentifiableView> detailPanelContext;
    private DPSectionModel sectionModel;
    /**
     * Null until dashboardPanelCreated delivers a panel and again after killDashboardPanel;
     * getStageController and lacksEditControls depend on it.
     */
    private DashboardPanel dashboardPanel;
    /**
     * At most one running context is kept: it is shut down before a replacement is started and on
     * deactivate.
     */
    private IDEExecutionContext executionContext;
    private FormPanel detailPanel;

    /**
     * Built in the constructor because its behaviour depends on which app-state function was
     * passed in.
     */
    private final PropertyChangeListener appStateListener;

    /**
     * Translates main-stage controller states into edit-button states, so the external buttons
     * follow the dashboard's own edit mode.
     */
    private final StageController.StageControllerStateListener stageListener = new StageController.StageControllerStateListener() {

        @Override
        public void stateWillChange(StageController.State oldState, StageController.State newState) throws VetoException {
            // A VetoException thrown by the button handler propagates out of stateWillChange,
            // which lets the handler refuse the state change.
            editModeButtonHandler.willSetEditModeButtonState(toEditModeButtonState(newState));
        }

        @Override
        public void stateChanged(StageController.State newState) {
            editModeButtonHandler.setEditModeButtonState(toEditModeButtonState(newState));
        }

        // VIEW and both edit states map one to one, with EDIT_WITHOUT_CHANGES becoming
        // EDIT_NO_CHANGES; DISABLED is never produced here, and any other stage state throws.
        private EditModeButtonHandler.EditModeButtonState toEditModeButtonState(StageController.State state) {
            switch (state) {
                case VIEW:
                    return EditModeButtonHandler.EditModeButtonState.VIEW;
                case EDIT_WITH_CHANGES:
                    return EditModeButtonHandler.EditModeButtonState.EDIT_WITH_CHANGES;
                case EDIT_WITHOUT_CHANGES:
                    return EditModeButtonHandler.EditModeButtonState.EDIT_NO_CHANGES;
                default:
                    throw new IllegalArgumentException("Unknown State: " + state);
            }
        }
    };
    /**
     * Compared by identity in the app-state listener: only this exact instance counts as the
     * default.
     */
    public static final Function<DPSectionModel, AppsServlet.AppState> DEFAULT_APP_STATE_FUNCTION = (dpSectionModel) -> AppsServlet.AppState.INITIALIZED;

    public DashboardTab(@NotNull GUIRunnableExtractor runnableExtractor, @NotNull EditModeButtonHandler editModeButtonHandler,
                        Supplier<UUID> executionInstanceUUIDSupplier, boolean detailsEnabled,
                        @NotNull Function<DPSectionModel, AppsServlet.AppState> appStateFunction) {
        super(UIName.DE("Konfiguration"), true);

        this.runnableExtractor = runnableExtractor;
        this.editModeButtonHandler = editModeButtonHandler;

        this.executionInstanceUUIDSupplier = executionInstanceUUIDSupplier;
        this.detailsEnabled = detailsEnabled;
        this.appStateFunction = appStateFunction;
        // With the default function the state is always INITIALIZED, so an "appState" event only
        // refreshes visibility; with any other function instance, even one returning the same
        // value, it triggers a full reload.
        this.appStateListener = (evt) -> {
            if (appStateFunction != DEFAULT_APP_STATE_FUNCTION) {
                reload();
            } else {
                updateVisibility(false);
            }
        };
    }

    @Override
    public UIContext getUIContext() {
        // Null until initDPSection has run.
        return this.detailPanelContext;
    }

    @NotNull
    @Override
    public UIName getDashboardName() {
        return dashboardName != null ? dashboardName : UIName.NIL;
    }

    @Override
    public void dashboardPanelCreated(DashboardPanel dashboardPanel, IDEExecutionContext context) {
        this.dashboardPanel = dashboardPanel;
        // Swing permits a component in only one parent, and reload removes everything from the
        // holder before the next load.
        this.dashboardHolder.add(dashboardPanel, BorderLayout.CENTER);
        // The first listener re-decides edit-button visibility when the current element changes;
        // stageListener mirrors the controller state.
        dashboardPanel.addMainStageListener(this::updateEditButtonsVisibility, stageListener);
        // Moves the buttons out of the DISABLED state that reload set while loading.
        editModeButtonHandler.setEditModeButtonState(EditModeButtonHandler.EditModeButtonState.VIEW);
        // Re-applies usability to the newly added panel tree.
        LNSwingUtilities.updateUsability(this.dashboardHolder, null, true);
        this.dashboardHolder.revalidate();
    }

    /**
     * Get a specific EditButtonController for a main stage different from the stage currently used.
     *
     * @return EditButtonController
     */
    @Nullable
    @Override
    public DashboardStageHandler.EditButtonController getDeviantMainStageEditButtonController() {
        return editModeButtonHandler.getDeviantMainStageEditButtonController();
    }

    // true if the current main stage does not show its own edit controls
    private boolean lacksEditControls() {
        // A missing main stage counts as lacking edit controls.
        DashboardStage startStage = dashboardPanel.getCurrentMainStage();
        return startStage == null || !startStage.hasStageBarWithEditControls(dashboardPanel.getDashboardPanelConfig());
    }

    @Override
    public void resourceLoaded(IdentifiableView masterViewTree, IDEProgram resource) {
        // The explorer node is read now, not when the load began, so it may differ from the one
        // the load was started for.
        IdentifiableView explorerNode = DefaultDPSectionModel.getCurrentExplorerNode(this.detailPanelContext.getCurrentExplorerNode());
        try {
            // the dialog that belongs to the currentNode is not the one that has just been loaded asynchronously (e.g. we were redirected in the mean time)
            if (!EqualsAndHashCodeUtil.equals(masterViewTree, explorerNode.getUserObject("blueprintView"))) {
                return;
            }

            // May throw IDEProgramExecutionException, which the outer catch reports as a loading
            // failure; a null result means the program has no GUI runnable.
            IDERunnable runnable = runnableExtractor.extractGUIRunnable(resource);
            if (runnable != null) {
                try {
                    ProjectNode tree = resource.getProjectNode();
                    this.dashboardName = resource.getFileHeader().getProgramName();
                    // Passes the current explorer node as the master view tree and this tab as the
                    // DashboardHandler, with an empty process logger.
                    final RuntimeEnvironment environment = createRuntimeEnvironment(explorerNode, this, tree,
                            resource.getFileHeader(), this.sectionModel, ProcessLogger.EMPTY);
                    // The previous program must be shut down before the new one starts, so that
                    // two contexts never run for this tab.
                    if (this.executionContext != null) {
                        this.executionContext.shutdown();
                        this.executionContext = null;
                    }
                    this.executionContext = IDEProgram.start(environment, runnable, tree);
                } catch (IDEProgramExecutionException e) {
                    resourceLoadingFailed(masterViewTree, new ExecutionException(e));
                    return;
                }

                setShow(true);
                // Re-applies the current usability so that the setUsable override also disables
                // the detail placeholder again.
                setUsable(isUsable());
                if (detailsEnabled) {
                    this.detailPanel.setVisible(false);
                }
            } else {
                // Without a runnable there is no dashboard: either the "no details" placeholder is
                // shown and the edit buttons hidden, or, without details, the whole tab is hidden.
                if (detailsEnabled) {
                    this.detailPanel.setVisible(true);
                    editModeButtonHandler.setEditModeButtonsVisible(false);
                } else {
                    setShow(false);
                }
            }
            // Ends the loading phase: progress indicator off, dashboard holder on if the app is
            // INITIALIZED.
            updateVisibility(false);
        } catch (IDEProgramExecutionException e) {
            // the runnable could not be taken from the program
            resourceLoadingFailed(masterViewTree, new ExecutionException(e));
        }
    }

    @Override
    public void setUsable(boolean usable) {
        // The detail placeholder is kept unusable whatever value is passed in.
        super.setUsable(usable);
        if (detailPanel != null) {
            detailPanel.setUsable(false);
        }
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        // Consulted as the status panel's usable callback (set in initUI): the status panel itself
        // is never changed, the initialize button always is, and anything else follows the
        // superclass.
        if (usable == statusPanel) {
            return false;
        }
        if (usable == initializeButton) {
            return true;
        }
        return super.shouldSetUsable(usable, usable1);
    }

    @Override
    public void licensingFailed(IdentifiableView masterViewTree) {
        // Hides the tab and reports the license error in the detail panel's window.
        updateVisibility(false);
        setShow(false);
        LNOptionPane.showErrorMessage(this.detailPanelContext.getXWindow(), UIText.DE("Programm laden"), LicenseException.ERROR_MESSAGE);
    }

    @Override
    public void resourceLoadingFailed(IdentifiableView resourceReference, ExecutionException e) {
        // Hides the tab and shows the failure with its cause; it is also reached from
        // resourceLoaded when extraction or start fails.
        updateVisibility(false);
        setShow(false);
        LNExceptionDialogCreator.newDialog(this.detailPanelContext).withTitle(UIText.DE("Programm laden"))
                .withMessage(UIText.DE("Das Programm konnte nicht geladen werden!")).withThrowable(e).show();
    }

    @Override
    public boolean commitChanges() {
        // With no dashboard or main stage there is nothing to commit, so the commit counts as
        // successful.
        StageController stageController = getStageController();
        return stageController == null || stageController.commit();
    }

    @Override
    public boolean hasChanged() {
        // With no stage controller nothing can have changed.
        StageController stageController = getStageController();
        return stageController != null && stageController.hasChanged();
    }

    @Override
    protected void initDPSection(DPSection dpSection) {
        // Must run before activate, since activate dereferences sectionModel and reload
        // dereferences detailPanelContext.
        this.detailPanelContext = dpSection.getDetailPanelContext();
        this.sectionModel = dpSection.getDPSectionModel();
    }

    @Override
    protected void activate() {
        // Listeners are added on every activation and removed in deactivate, so each activate must
        // be paired with a deactivate.
        editModeButtonHandler.activate();
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("appState", this.appStateListener);
        this.sectionModel.getPropertyChangeFacade().addPropertyChangeListener("name", this.nameChangeListener);
        reload();
    }

    @Override
    protected void deactivate() {
        // The panel is killed before its execution context is shut down; afterwards no program
        // runs for an inactive tab.
        killDashboardPanel();
        if (this.executionContext != null) {
            this.executionContext.shutdown();
            this.executionContext = null;
        }
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("appState", this.appStateListener);
        this.sectionModel.getPropertyChangeFacade().removePropertyChangeListener("name", this.nameChangeListener);
        editModeButtonHandler.deactivate();
    }

    @Override
    protected void initUI() {
        // Makes this tab decide which children of the status panel take part in usability changes.
        statusPanel.setUsableCallback(this);
        // The holder, status panel and progress indicator share cell 0,0; for any app state
        // updateVisibility leaves at most one of them visible.
        getFormLayout().add(0, 0, this.dashboardHolder, FormAlignment.BOTH_FILL);
        getFormLayout().add(0, 0, this.statusPanel, FormAlignment.BOTH_FILL);
        getFormLayout().add(0, 0, this.progressIndicator, FormAlignment.BOTH_FILL);
        getFormLayout().addColumnToFillIfSpaceAvailable(0);
        getFormLayout().addRowToFillIfSpaceAvailable(0);
        // The "no details" placeholder also occupies cell 0,0 and starts hidden and unusable;
        // resourceLoaded decides when it appears.
        if (detailsEnabled) {
            this.detailPanel = new FormPanel(false);
            FormLayout detailLayout = FormLayout.createEmbeddedDefault(this.detailPanel);
            detailLayout.addColumnToFillIfSpaceAvailable(0);
            detailLayout.addRowToFillIfSpaceAvailable(0);
            detailLayout.add(0, 0, LNLabel.createCaption(UIText.DE("Keine Details verfügbar.")), FormAlignment.CENTER);
            add(0, 0, this.detailPanel, FormAlignment.BOTH_FILL);
            this.detailPanel.setUsable(false);
            this.detailPanel.setVisible(false);
        }

        this.initializeButton.setIcon(Symbol.TASK_IN_PROGRESS_16);
        // Nothing happens before initDPSection has supplied the context.
        this.initializeButton.addActionListener((event) -> {
            if (this.detailPanelContext != null) {
                NodeInfoContainer.TreeInfo.TreeType treeType = (NodeInfoContainer.TreeInfo.TreeType) this.sectionModel.getValue("treeType");
                TreeDataNode initializeNode = (TreeDataNode) this.sectionModel.getContext().getCurrentExplorerNode();
                // Wraps the current node with the flag telling whether the initial task may run
                // for it in this tree type.
                ProgramNodeExecutionContainer nodeExecutionContainer = new ProgramNodeExecutionContainer(initializeNode, IDEProgramTaskGroup.canExecuteInitialAndDeletingTask(initializeNode, treeType));
                // The response callback is empty: the tab reacts to the resulting state change
                // only through the appState listener.
                IDEProgramTaskGroup.executeInitialTask(this.detailPanelContext, Collections.singletonList(nodeExecutionContainer), (response) -> {

                });
            }
        });
        FormLayout statusLayout = FormLayout.createEmbeddedDefault(statusPanel);
        statusLayout.add(0, 0, statusLabel, FormAlignment.SOUTH);
        // Places the button horizontally centered and vertically at the top of its row via
        // centerButtonAlignment.
        statusLayout.add(0, 1, this.initializeButton, new DefaultFormAlignment(this::centerButtonAlignment, DefaultFormAlignment.DefaultVerticalAlignment.North));
        statusLayout.addColumnToFillIfSpaceAvailable(0);
        statusLayout.addRowToFillIfSpaceAvailable(0);
        statusLayout.addRowToFillIfSpaceAvailable(1);
    }

    /**
     * Centers the element and clips its width: for a container 300 wide and an element 100 wide
     * the offset is 100 and the width stays 100; for a container 100 wide and an element 140 wide
     * the offset is -20 and the width becomes min(140, 120) = 120. elementSize is modified in
     * place.
     */
    private DefaultFormAlignment.AlignmentInformation centerButtonAlignment(Rectangle containerBounds, Dimension containerSize, Dimension elementSize, Point offset) {
        int centeredPosition = (containerSize.width - elementSize.width) / 2;
        elementSize.width = Math.min(elementSize.width, containerSize.width - centeredPosition);
        return new DefaultFormAlignment.DefaultAlignmentInformation(containerBounds.x + centeredPosition, elementSize.width);
    }

    boolean enterEditMode() {
        StageController stageController = getStageController();
        // Succeeds trivially without a stage controller; otherwise the stage must support edit
        // mode and accept entering it.
        return stageController == null || (stageController.hasEditMode() && stageController.enterEditMode());
    }

    boolean abortEditMode() {
        StageController stageController = getStageController();
        // With no stage controller there is nothing to abort, so it reports success.
        return stageController == null || stageController.abort();
    }

    @Nullable
    private StageController getStageController() {
        // Null when no dashboard panel exists yet or the panel has no current main stage.
        DashboardStage mainStage = this.dashboardPanel == null ? null : this.dashboardPanel.getCurrentMainStage();
        return mainStage == null ? null : mainStage.getStageController();
    }

    private void killDashboardPanel() {
        if (this.dashboardPanel != null) {
            // Cleared after kill so that later calls find no stage controller and a second kill is
            // skipped.
            this.dashboardPanel.kill();
            this.dashboardPanel = null;
        }
    }

    public AppsServlet.AppState getAppState() {
        // Evaluated on every call, so it always reflects the section model's current values.
        return this.appStateFunction.apply(this.sectionModel);
    }

    /**
     * Only INITIALIZED shows the progress indicator or dashboard, chosen by the loading flag;
     * CREATED shows the status panel with the initialize button and prompt; DELETING shows it with
     * the deletion message; any other state shows none of them.
     */
    private void updateVisibility(boolean loading) {
        AppsServlet.AppState appState = getAppState();
        this.progressIndicator.setVisible(loading && appState == AppsServlet.AppState.INITIALIZED);
        this.dashboardHolder.setVisible(!loading && appState == AppsServlet.AppState.INITIALIZED);
        this.statusPanel.setVisible(appState == AppsServlet.AppState.CREATED || appState == AppsServlet.AppState.DELETING);
        this.initializeButton.setVisible(appState == AppsServlet.AppState.CREATED);
        // The label holds the deletion text for every state except CREATED, but the status panel
        // is visible only in CREATED or DELETING.
        this.statusLabel.setText(appState == AppsServlet.AppState.CREATED ? UIName.DE("Bitte initialisieren Sie die App!") : UIName.DE("Die App kann nicht mehr ausgeführt werden, da sie zum Löschen vorgemerkt wurde."));
    }

    private void reload() {
        // Skipped during edit mode, because killDashboardPanel below would discard an edit in
        // progress.
        if (this.isInEditMode()) {
            return;
        }
        this.editModeButtonHandler.setEditModeButtonsVisible(true);
        // Buttons stay disabled until dashboardPanelCreated sets VIEW, or stay hidden if no
        // runnable is found.
        this.editModeButtonHandler.setEditModeButtonState(EditModeButtonHandler.EditModeButtonState.DISABLED);
        killDashboardPanel();
        updateVisibility(true);
        this.dashboardHolder.removeAll();
        // For any other state no program is loaded; the tab is shown and updateVisibility(true)
        // has already left only the status panel visible where applicable.
        if(getAppState() == AppsServlet.AppState.INITIALIZED) {
            IdentifiableView explorerNode = DefaultDPSectionModel.getCurrentExplorerNode(detailPanelContext.getCurrentExplorerNode());
            IdentifiableView resourceReference = (IdentifiableView) explorerNode.getUserObject("blueprintView");
            // Checked only when assertions are enabled; otherwise a missing blueprint view reaches
            // the resource manager as null.
            assert resourceReference != null;
            // The result arrives later through this tab's callback methods (resourceLoaded,
            // resourceLoadingFailed, licensingFailed).
            ResourceManager.getInstance().getOrLoadResourceAsynchronous(detailPanelContext, resourceReference,
                    ResourceManager.IDE_SERIALIZED_TREE_PROGRAM_RESOURCE_CREATOR, this);
        } else {
            setShow(true);
        }
    }

    private boolean isInEditMode() {
        // Relies on the handler never returning null for the button state.
        EditModeButtonHandler.EditModeButtonState currentState = this.editModeButtonHandler.getEditModeButtonState();
        return currentState.equals(EditModeButtonHandler.EditModeButtonState.EDIT_NO_CHANGES)
                || currentState.equals(EditModeButtonHandler.EditModeButtonState.EDIT_WITH_CHANGES);
    }

    private RuntimeEnvironment createRuntimeEnvironment(IdentifiableView masterViewTree, @NotNull DashboardHandler dashboardHandler,
                                                        ProjectNode projectNode, IDEFileHeader fileHeader, DPSectionModel sectionModel, ProcessLogger logger) throws IDEProgramExecutionException {
        // A new access manager is built for every program start.
        final IDEExternalAccessManager systemHandler = new ExecutableIDEExternalAccessManager(new SummaClientEnvironmentConfiguration());
        final IDECommunicationHandler communicationHandler = getCommunicationHandler();
        // The section model must hold an AppContainer under "appContainer"; a missing value fails
        // when its module map is read below.
        AppContainer appContainer = (AppContainer) sectionModel.get("appContainer");
        DialogExecutionConfiguration dialogExecutionConfig;
        try {
            // Reading the tree dimensions may throw ServerAccessException, which is rewrapped as
            // IDEProgramExecutionException so callers handle one failure type; a missing dimension
            // yields a null path.
            Map<TreeDimension, URIPath> dimensionPaths = ConsolidatedFinancialStatementTreeUtils.readTreeDimensions(masterViewTree);
            SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder builder =
                    new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
                            .setScriptName(VarChar.valueOf(masterViewTree.toString()))
                            .setMasterPath(masterViewTree.getUriPath())
                            .setGroupPath(dimensionPaths.get(TreeDimension.GROUP))
                            .setAccountingAreaPath(dimensionPaths.get(TreeDimension.ACCOUNTING_AREA))
                            .setTimeLevelPath(dimensionPaths.get(TreeDimension.TIME_LEVEL))
                            .setExecutionInstanceUUID(executionInstanceUUIDSupplier.get())
                            .setRQLLockKeySupplier(() -> {
                                // only section models holding an RQL lock provide a lock key
                                if (sectionModel instanceof RQLDPSectionModelLockHolder) {
                                    RQLDPSectionModelLockHolder holder = (RQLDPSectionModelLockHolder) sectionModel;
                                    String lockIdentifier = holder.getLockIdentifier();
                                    if (lockIdentifier != null) {
                                        return Text.valueOf(lockIdentifier);
                                    }
                                }
                                return Text.NIL;
                            })
                            .setModuleMap(appContainer.getModuleMap());
            SummaClientSystemVariableInformation systemVariableInformation = builder.build();
            // The legacy provider resolves nodes of the program's project tree using the built
            // system variables.
            IDEDashboardDataProvider legacyDataProvider = new IDEDashboardDataProvider(projectNode, systemHandler.getNodeResolver(), systemVariableInformation);
            dialogExecutionConfig = new DialogExecutionConfiguration(fileHeader);

            // Wraps the legacy provider in the map-delegating provider that the runtime
            // environment receives.
            IDEMapDelegatingDataProvider provider = new IDEMapDelegatingDataProvider(legacyDataProvider);
            return new RuntimeEnvironment(systemHandler, communicationHandler, dialogExecutionConfig, provider, dashboardHandler, FormPanelHandler.HEAD_LESS,
                    logger, false);
        } catch (ServerAccessException e) {
            throw new IDEProgramExecutionException(e);
        }
    }

    private IDECommunicationHandler getCommunicationHandler() {
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }

    private void updateEditButtonsVisibility(DashboardElement<? extends SceneConfiguration> currentElement) {
        // External edit buttons appear only if the current element's layout supports edit mode and
        // the main stage does not show its own edit controls.
        boolean editButtonsAvailable = currentElement.getLayoutConfiguration().hasEditMode() && lacksEditControls();
        editModeButtonHandler.setEditModeButtonsVisible(editButtonsAvailable);
    }

    /**
     * Extracts the runnable that starts the dashboard from a loaded program.
     */
    @FunctionalInterface
    public interface GUIRunnableExtractor {
        /**
         * Returning null signals that the program has no GUI runnable, which makes the tab show
         * the detail placeholder or hide itself.
         */
        @Nullable
        IDERunnable extractGUIRunnable(IDEProgram program) throws IDEProgramExecutionException;
    }

    /**
     * Gives DashboardTab access to the state and visibility of the edit mode buttons.
     */
    public interface EditModeButtonHandler {

        /**
         * Called when the tab is activated.
         */
        void activate();

        /**
         * Called when the tab is deactivated.
         */
        void deactivate();

        /**
         * Called by the implementation of DashboardHandler (=DashboardTab) before the Client has to change the buttons,
         * e.g. because the EditMode has started.
         */
        void willSetEditModeButtonState(EditModeButtonState editModeButtonState) throws VetoException;

        /**
         * Called by the implementation of DashboardHandler (=DashboardTab) to change the visual state of the buttons,
         * e.g. because the EditMode has started.
         */
        void setEditModeButtonState(EditModeButtonState editModeButtonState);

        /**
         * Must not return null, since isInEditMode calls equals on the result.
         */
        @NotNull
        EditModeButtonState getEditModeButtonState();

        /**
         * Allows DashboardTab to set whether buttons should be shown or not depending on the current app.
         */
        void setEditModeButtonsVisible(boolean visible);

        /**
         * Similar to {@link DashboardHandler#getDeviantMainStageEditButtonController()}.
         */
        @Nullable
        DashboardStageHandler.EditButtonController getDeviantMainStageEditButtonController();

        /**
         * Defines the different states the buttons can assume.
         */
        enum EditModeButtonState {
            /**
             * Set by reload while a dashboard is loading; the stage-state mapping never produces
             * it.
             */
            DISABLED,
            VIEW,
            EDIT_NO_CHANGES,
            EDIT_WITH_CHANGES
        }
    }
}
