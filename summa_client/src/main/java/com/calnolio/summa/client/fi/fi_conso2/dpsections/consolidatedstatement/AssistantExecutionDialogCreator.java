/*
 * Builds and runs a dialog that executes one or more assistant tasks, either for a single view
 * with its app container or for every assistant found below a tree node. The static show methods
 * call a private constructor, which fills the task handlers and the set of views to lock; the
 * tree-node constructor also loads audit-trail conflicts for app assistants and shows them in the
 * information panel. When the execution panel is created, each handler yields an AssistantTask
 * inside an AssistantExecutionTask. That task locks the selected views, runs the tasks in order,
 * reports each state change to the state updaters, and finally unlocks the views and sets
 * executionFinished, which the data provider's lock key supplier reads. The execution context
 * started by loadExecutionPanel is shut down by commit or cancel.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement;

import com.calnolio.base.scotty.Scotty;
import com.calnolio.common.ide.dashboard.AbstractIDEDashboardDataProvider;
import com.calnolio.common.ide.dashboard.IDEDashboardDataProvider;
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
import com.calnolio.fi_app_shared.assistant.AssistantModel;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.SimpleMediaDocumentSource;
import com.calnolio.lisa.doc.editor.EmbeddedHTMLEditor;
import com.calnolio.lisa.doc.editor.ReadOnlyHTMLEditorConfig;
import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.borders.BorderFactory;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitFactory;
import com.calnolio.lisa.widgets.layout.HorizontalFormFlowLayout;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerTask;
import com.calnolio.lisa.widgets.processlogger.ui.ProcessLoggerExecutionPanel;
import com.calnolio.lisa.widgets.processlogger.ui.StateCommunicator;
import com.calnolio.lisa.widgets.scroll.LNScrollPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.project.AbstractIDECommunicationApplicationComponent;
import com.calnolio.sarah.client.sections.project.SummaClientEnvironmentConfiguration;
import com.calnolio.sarah.client.sections.project.SummaClientSystemVariableInformation;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.misc.TreeDimension;
import com.calnolio.sarah.shared.workspace.NodeIDs;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task.AssistantTaskHandler;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task.IDEProgramTaskHandler;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.task.YouniversalAppAssistantTaskHandler;
import com.calnolio.summa.client.misc.ConsolidatedFinancialStatementTreeUtils;
import com.calnolio.summa.client.program.AssistantExecutionException;
import com.calnolio.summa.client.program.AssistantTask;
import com.calnolio.summa.shared.fi.StateOwner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.uri.URIPath;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.IteratorUtil;
import ln.imdb.util.LockingException;
import ln.modeling.node.NodeID;
import ln.source.api.ScriptExecutionAbortedException;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.XDialog;

import calnolio.api.dashboard.fidataaccess.DataProvider;
import calnolio.api.dashboard.fidataaccess.ExternalAccessManager;

import org.jetbrains.annotations.NotNull;

/**
 * Stellt einen Dialog zur Ausf\u00fchrung des Assistenten zur Verf\u00fcgung.
 *
 */
public final class AssistantExecutionDialogCreator extends AbstractIDEProgramExecutionDialogCreator implements AssistantExecutionEnvironment {
    /**
     * Node IDs used to collect the views that are locked during a run; it covers more than
     * assistant nodes, since statement nodes and taskable folders below the start node are locked
     * as well.
     */
    private static final List<NodeID> supportedNodeIds = List.of(NodeIDs.ASSISTANT, NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE,
            NodeIDs.CONSOLIDATED_FINANCIAL_STATEMENT_NODE, NodeIDs.MULTIDIMENSIONAL_TASKABLE_FOLDER,
            com.calnolio.summa.shared.NodeIDs.FAST_CLOSE_FINANCIAL_STATEMENT_NODE);
    /**
     * Shared by the external access manager below, so all runtime environments and node resolvers
     * of this dialog use the Summa client configuration.
     */
    private final EnvironmentConfiguration environmentConfiguration = new SummaClientEnvironmentConfiguration();
    /**
     * One instance per dialog: createRuntimeEnvironment passes it to every started program, and
     * loadExecutionPanel uses its node resolver to find the theater node.
     */
    private final IDEExternalAccessManager externalAccessManager = new ExecutableIDEExternalAccessManager(environmentConfiguration);
    /**
     * Filled only by the constructors and read by createExecutionTask, so the order of this list
     * is the order in which the assistants run.
     */
    private final List<AssistantTaskHandler> taskHandlers = new ArrayList<>();
    /**
     * The first entry is always the internal updater added by the base constructor, and any
     * caller-supplied updaters follow it; the list itself, not a copy, is handed to the execution
     * task.
     */
    private final List<StateUpdater> stateUpdaters = new ArrayList<>();
    /**
     * Shared lock: the execution task locks and unlocks the selected views with it, and it is also
     * passed to each handler's createTask and to updateProgramNodeState.
     */
    private final Lock objectLock = new Lock();
    /**
     * Object IDs of these views are locked for the whole run; being a set, a view added twice is
     * locked only once.
     */
    private final Set<IdentifiableView> selectedViews = new HashSet<>();
    private final Data dialogTitle;
    private final StateCommunicator stateCommunicator;
    private final boolean continueOnError;
    /**
     * Set by loadExecutionPanel when a program starts, and shut down and set back to null by
     * commit or cancel.
     */
    private IDEExecutionContext executionContext;
    /**
     * Read lazily by the RQL lock key supplier in createDataProvider; it becomes true in the
     * finally block of execute, after which the supplier returns Text.NIL instead of the lock
     * identifier.
     */
    private boolean executionFinished = false;

    /**
     * Zeigt einen Dialog zur Ausf\u00fchrung des Assistenten f\u00fcr ein einzelnes View an.
     *
     * @param context Der UIContext.
     * @param title Der Titel des Dialoges.
     * @param container Der AppContainer.
     * @param view Das View.
     * @param p_stateCommunicator Der StateCommunicator.
     */
    static void showDialogForView(final UIContext context, @NotNull final Data title, final AppContainer container, final IdentifiableView view,
                                  final StateCommunicator p_stateCommunicator) {
        // If building the dialog fails with a LicenseException, no dialog appears and only the
        // license error message is shown.
        try {
            final XDialog dialog = createDialogForView(context, title, container, view, p_stateCommunicator);
            dialog.show();
        } catch (LicenseException e) {
            LNOptionPane.showErrorMessage(context.getUiContainer(), UIText.DE("Ausf\u00fchren"), LicenseException.ERROR_MESSAGE);
        }
    }

    /**
     * Zeigt einen Dialog zur Ausf\u00fchrung der Assistenten unterhalb eines Knotens an.
     *
     * @param context Der UIContext.
     * @param title Der Titel des Dialoges.
     * @param node Der Node des Assistenten.
     * @param p_stateCommunicator Der StateCommunicator.
     * @param p_continueOnError true, falls die Ausf\u00fchrung bei einem Fehler
     * fortgesetzt werden soll.
     * @param p_stateUpdaters Benutzerdefinierte StateUpdater.
     */
    public static void showDialog(final UIContext context, final Data title, final TreeDataNode node, final StateCommunicator p_stateCommunicator,
                                  final boolean p_continueOnError, final StateUpdater... p_stateUpdaters) {
        // Same handling as showDialogForView: a LicenseException from building the creator shows
        // the license error instead of the dialog.
        try {
            final XDialog dialog = createDialogForNode(context, title, node, p_stateCommunicator, p_continueOnError, p_stateUpdaters);
            dialog.show();
        } catch (LicenseException e) {
            LNOptionPane.showErrorMessage(context.getUiContainer(), UIText.DE("Ausf\u00fchren"), LicenseException.ERROR_MESSAGE);
        }
    }

    /**
     * The view variant never stops-or-continues by choice: its constructor always passes
     * continueOnError as false.
     */
    private static XDialog createDialogForView(final UIContext context, final Data title, final AppContainer container, final IdentifiableView view,
                                               final StateCommunicator p_stateCommunicator, final StateUpdater... p_stateUpdaters)
            throws LicenseException {
        final AssistantExecutionDialogCreator creator =
                new AssistantExecutionDialogCreator(context, title, container, view, p_stateCommunicator, p_stateUpdaters);
        return AssistantExecutionDialogCreator.createBuilder(context, context.getXWindow(), title, true, creator).create();
    }

    /**
     * Builds the creator for a tree node and wraps it in a dialog built with the given title on
     * the context's window.
     */
    private static XDialog createDialogForNode(final UIContext context, final Data title, final TreeDataNode node, final StateCommunicator p_stateCommunicator,
                                               final boolean p_continueOnError, final StateUpdater... p_stateUpdaters) throws LicenseException {
        final AssistantExecutionDialogCreator creator =
                new AssistantExecutionDialogCreator(context, title, node, p_stateCommunicator, p_continueOnError, p_stateUpdaters);
        return AssistantExecutionDialogCreator.createBuilder(context, context.getXWindow(), title, true, creator).create();
    }

    /**
     * Erzeugt einen Assistenten. Zus\u00e4tzlich ist es m\u00f6glich, eigene
     * StateUpdater hinzuzuf\u00fcgen, um benutzerdefinierte Aktionen auszuf\u00fchren.
     *
     * @param context Der UIContext.
     * @param title Der Titel des Dialogs.
     * @param container Der AppContainer.
     * @param view Das IdentifiableView.
     * @param p_stateCommunicator Der StateCommunicator.
     * @param p_stateUpdaters Die StateUpdater.
     * @throws LicenseException LicenseException.
     */
    private AssistantExecutionDialogCreator(final UIContext context, final Data title, final AppContainer container, final IdentifiableView view,
                                            final StateCommunicator p_stateCommunicator, final StateUpdater... p_stateUpdaters) throws LicenseException {
        // Delegates with continueOnError set to false, so in this variant the first failing
        // assistant ends the run.
        this(context, title, p_stateCommunicator, false, p_stateUpdaters);
        this.selectedViews.add(view);
        // Exactly one handler is built from the view and its container; unlike the node variant
        // there is no please-wait phase and no audit-trail check.
        this.taskHandlers.add(IDEProgramTaskHandler.createWithAppContainer(view, container));
        // The GUI is built only after the handler list has been filled.
        initGUI();
    }

    /**
     * Erzeugt einen Assistenten. Zus\u00e4tzlich ist es m\u00f6glich, eigene
     * StateUpdater hinzuzuf\u00fcgen, um benutzerdefinierte Aktionen auszuf\u00fchren.
     *
     * @param context Der UIContext.
     * @param title Der Titel des Dialogs.
     * @param node Der Node.
     * @param p_stateCommunicator Der StateCommunicator.
     * @param p_continueOnError Wird true \u00fcbergeben, wenn die Ausf\u00fchrung
     * fortgesetzt werden soll, falls ein Fehler auftritt.
     * @param p_stateUpdaters Die StateUpdater.
     * @throws LicenseException LicenseException.
     */
    private AssistantExecutionDialogCreator(final UIContext context, final Data title, final TreeDataNode node, final StateCommunicator p_stateCommunicator,
                                           final boolean p_continueOnError, final StateUpdater... p_stateUpdaters) throws LicenseException {
        this(context, title, p_stateCommunicator, p_continueOnError, p_stateUpdaters);

        // Alle betroffenen Knoten, die bei der Ausf\u00fchrung gesperrt werden
        final Set<IdentifiableView> assistants = IteratorUtil.buildSet(AssistantNodeHelper.getNodeIterator(node, supportedNodeIds));
        this.selectedViews.addAll(assistants);

        //Finde die Konsolidierungskreise der App-Assistenten
        final Iterator<TreeDataNode> nodeIterator = AssistantNodeHelper.getAssistantNodeIterator(node);
        // Maps each app assistant node to the consolidation areas reported as conflicting; nodes
        // without conflicts are never added, so an empty map means nothing to show.
        final HashMap<TreeDataNode, Set<NameData<?>>> conflictingNameDatas = new HashMap<>();

        // Erzeuge die TaskHandler und sammle die Audit-Trail-Konflikte der App-Assistenten
        PleaseWaitFactory.showIfNecessary(context, UIText.DE("Ausf\u00fchrungsumgebung wird vorbereitet..."), ()-> {
            while (nodeIterator.hasNext()) {
                TreeDataNode referenced = nodeIterator.next();
                try {
                    // Only app assistant nodes are checked for audit-trail conflicts; plain
                    // assistant nodes go straight to createTaskHandler.
                    if (EqualsAndHashCodeUtil.equals(referenced.getNodeID(), com.calnolio.summa.shared.NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE)) {
                            @NotNull final Set<NameData<?>> conflictingConsoAreas = loadConsoAreasForAssistant(referenced);
                        if (!conflictingConsoAreas.isEmpty()) {
                            conflictingNameDatas.put(referenced, conflictingConsoAreas);
                        }
                    }
                    // If loading the conflicts throws, this line is skipped, so that node gets no
                    // handler; a node ID other than the two handled ones makes createTaskHandler
                    // throw IllegalStateException, which these catch blocks do not handle.
                    this.taskHandlers.add(createTaskHandler(referenced));
                } catch (ServerAccessException serverAccessException) {
                    // Server errors are reported through the shared UI helper with the dialog's
                    // context.
                    ServerAccessUIUtil.showErrorMessage(context, serverAccessException);
                } catch (IOException ioException) {
                    LNOptionPane.showErrorMessage((XWindow) null, UIText.DE("Fehler"), UIText.DE("Es ist ein unerwarteter Fehler aufgetreten."));
                }
            }
        });
        // Built before the conflicts are shown, because showAuditConflicts fills the information
        // panel obtained from the superclass.
        initGUI();

        // Does nothing when no node produced conflicts.
        showAuditConflicts(conflictingNameDatas);
    }

    /**
     * Reads the app assistant's model bytes from the apps servlet, materializes them as an
     * AssistantModel and collects the OIDs of its target adjustment levels as the restriction set;
     * the servlet then returns the consolidation areas of that assistant that lack audit trails
     * for the restriction.
     */
    @NotNull
    private Set<NameData<?>> loadConsoAreasForAssistant(final TreeDataNode referenced) throws ServerAccessException, IOException {
        // Ziel-Konsolidierungskreise des App-Assistenten
        final Set consoAreasRestricted;
        // For any other node ID the restriction set passed to the server is empty.
        if (EqualsAndHashCodeUtil.equals(referenced.getNodeID(), com.calnolio.summa.shared.NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE)) {
            final AppsServlet appsServlet = ServletAccess.get(AppsServlet.class);
            final var logicBytes = appsServlet.readAssistantModelBytes(referenced.getObjectID());
            consoAreasRestricted = Scotty.materialize(logicBytes, AssistantModel.class)
                    .getTargetAdjustmentLevelRefs().map(r -> r.oid).collect(Collectors.toSet());
        } else {
            consoAreasRestricted = Set.of();
        }
        final AppsServlet appsServlet = ServletAccess.get(AppsServlet.class);
        return appsServlet.readConsoAreasWithoutAuditTrailsForAssistant(referenced.getObjectID(), consoAreasRestricted);
    }

    /**
     * When conflicts exist, the built document is shown in a read-only HTML editor inside a scroll
     * pane without a horizontal scroll bar, placed next to the standard information icon in the
     * bordered information panel, which is then made visible.
     */
    private void showAuditConflicts(final Map<TreeDataNode, Set<NameData<?>>> conflictingNameDatas) {
        if (!conflictingNameDatas.isEmpty()) {
            final MediaDocument auditConflictsDoc = buildConflictDocument(conflictingNameDatas);

            SimpleMediaDocumentSource auditConflictsDocSource = new SimpleMediaDocumentSource(auditConflictsDoc);
            LNScrollPane auditConflictsPane =
                    LNScrollPane.create(new EmbeddedHTMLEditor(getUIContext(), auditConflictsDocSource, new ReadOnlyHTMLEditorConfig()));
            auditConflictsPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

            LNPanel informationPanel = getInformationPanel();
            informationPanel.setBorder(BorderFactory.getDefaultBorderFactory().createLineBorder(LookAndFeel.FORM_PANEL_BORDER_COLOR));

            final HorizontalFormFlowLayout layout = HorizontalFormFlowLayout.createDefault(informationPanel);
            final LNLabel iconLabel = LNLabel.createEmptyText();
            iconLabel.setIcon(UIManager.getIcon("OptionPane.informationIcon"));
            layout.addColumn(iconLabel);
            layout.addFillableColumn(auditConflictsPane, HorizontalFormFlowLayout.BOTH_FILL);
            informationPanel.setVisible(true);
        }
    }

    @NotNull
    private MediaDocument buildConflictDocument(Map<TreeDataNode, Set<NameData<?>>> conflictingNameDatas) {
        MediaDocument auditConflictsDoc = new MediaDocument();

        // Counts conflicts across all apps, not apps: for example two apps with 2 and 3 areas give
        // 5, so the plural text with 5 is used; exactly one area in total selects the singular
        // sentence.
        final int conflictCount = conflictingNameDatas.values().stream().mapToInt(Set::size).sum();
        final UIText mainLabelText;
        if (conflictCount == 1) {
            mainLabelText = UIText.DE("Die Pr\u00fcfung der Audit Trails hat einen Konflikt ergeben:");
        } else {
            mainLabelText = UIText.textDE("Die Pr\u00fcfung der Audit Trails hat %1 Konflikte ergeben:")
                    .param("%1", conflictCount).build();
        }
        final ParagraphBlock mainLabelParagraph = new ParagraphBlock(new TextContent(mainLabelText));
        auditConflictsDoc.addBlock(mainLabelParagraph);

        // One outer bullet per app, each carrying a nested list with one bullet per conflicting
        // consolidation area; the app order follows the map's iteration order.
        final ListBlock conflictList = new ListBlock(false);
        for (Map.Entry<TreeDataNode, Set<NameData<?>>> entry : conflictingNameDatas.entrySet()) {
            final UIText appNodeText = UIText.textDE("\u00c4nderungen durch die App '%1' sind f\u00fcr folgende Konsolidierungskreise nicht f\u00fcr den gesamten Zeitraum des Konzernabschlusses erlaubt:")
                    .param("%1", entry.getKey().getNameData()).build();
            final ListBlock consoAreasInNestedList = new ListBlock(false);
            for (NameData<?> consoArea : entry.getValue()) {
                consoAreasInNestedList.addBullet(new ListBulletBlock(consoArea));
            }
            final ListBulletBlock outerListBullet = new ListBulletBlock(appNodeText);
            outerListBullet.addBlock(consoAreasInNestedList);
            conflictList.addBullet(outerListBullet);
        }
        auditConflictsDoc.addBlock(conflictList);

        final UIText warnText;
        if (conflictingNameDatas.size() == 1) {
            warnText = UIText.DE("Bei der Ausf\u00fchrung werden die betroffenen Konsolidierungskreise voraussichtlich ignoriert. M\u00f6chten Sie die Ausf\u00fchrung dennoch starten?");
        } else {
            warnText = UIText.DE("Bei der Ausf\u00fchrung werden die betroffenen Konsolidierungskreise voraussichtlich ignoriert. M\u00f6chten Sie die Ausf\u00fchrung dennoch starten?");
        }
        // The closing question paragraph comes after the list, so the document reads count, list,
        // then question.
        final ParagraphBlock warnTextParagraph = new ParagraphBlock(new TextContent(warnText));
        auditConflictsDoc.addBlock(warnTextParagraph);
        return auditConflictsDoc;
    }

    /**
     * Shared base constructor: registers the internal updater first, which ignores
     * numberOfExecutions and forwards to updateAssistantState, then appends the caller's updaters
     * in their given order; with no varargs only the internal updater remains.
     */
    private AssistantExecutionDialogCreator(final UIContext context, final Data title, final StateCommunicator p_stateCommunicator,
                                            final boolean p_continueOnError, final StateUpdater... p_stateUpdaters) {
        super(context);
        this.dialogTitle = title;
        this.stateCommunicator = p_stateCommunicator;
        this.continueOnError = p_continueOnError;
        this.stateUpdaters.add((IdentifiableView view, StateOwner.ExecutionState state, @SuppressWarnings("unused") int numberOfExecutions) -> updateAssistantState(view, state));
        this.stateUpdaters.addAll(Arrays.asList(p_stateUpdaters));
    }

    /**
     * Shuts down a running program context if one was started; the null check makes a second call,
     * or a call with no started program, do nothing.
     */
    @Override
    protected void commit() {
        if (this.executionContext != null) {
            this.executionContext.shutdown();
            this.executionContext = null;
        }
    }

    /**
     * Same cleanup as commit: the started program context is shut down and released whichever way
     * the dialog closes.
     */
    @Override
    protected void cancel() {
        if (this.executionContext != null) {
            this.executionContext.shutdown();
            this.executionContext = null;
        }
    }

    /**
     * Builds the execution task here, so the assistant tasks are created from the handlers at this
     * point; the panel gets the state communicator and title, and the task is registered under the
     * "INFO.IDE_Program" key with a hook tied to this creator and task.
     */
    @Override
    protected ProcessLoggerExecutionPanel createProcessLoggerExecutionPanel() throws LicenseException {
        final AssistantExecutionTask task = createExecutionTask();
        final ProcessLoggerExecutionPanel panel = new ProcessLoggerExecutionPanel(getUIContext(), true, this.stateCommunicator, null, this.dialogTitle);
        panel.setProcessLoggerTask(task, "INFO.IDE_Program", new ProcessLoggerExecutionPanelHook(this, task));
        return panel;
    }

    /**
     * Reads the view's group, accounting area and time level paths and passes them, with script
     * name, master path and module map, into the system variable information of a dashboard data
     * provider, wrapped in a map-delegating provider with an empty map.
     */
    @Override
    public AbstractIDEDashboardDataProvider createDataProvider(final AppContainer container, final IdentifiableView view, final ProjectNode projectNode,
                                                               final IDEExternalAccessManager externalAccessManager, final Lock sperre) throws ServerAccessException {
        final Map<TreeDimension, URIPath> treeDimensions = ConsolidatedFinancialStatementTreeUtils.readTreeDimensions(view);
        final Supplier<Data> rqlLockKeySupplier;
        // Evaluated on each request: while the run is active it yields the lock identifier of the
        // given lock, and once executionFinished is set it yields Text.NIL.
        rqlLockKeySupplier = () -> executionFinished ? Text.NIL : Text.valueOf(sperre.getLockIdentifier());
        final SummaClientSystemVariableInformation info = new SummaClientSystemVariableInformation.SummaClientSystemVariableInformationBuilder()
                .setScriptName(VarChar.valueOf(container.getBlueprint().toString())).setMasterPath(view.getUriPath())
                .setGroupPath(treeDimensions.get(TreeDimension.GROUP)).setAccountingAreaPath(treeDimensions.get(TreeDimension.ACCOUNTING_AREA))
                .setTimeLevelPath(treeDimensions.get(TreeDimension.TIME_LEVEL))
                .setModuleMap(container.getModuleMap())
                .setRQLLockKeySupplier(rqlLockKeySupplier).build();
        final IDEDashboardDataProvider dataProvider =
                new IDEDashboardDataProvider(projectNode, externalAccessManager.getNodeResolver(), info);
        return new IDEMapDelegatingDataProvider(dataProvider, Collections.emptyMap());
    }

    /**
     * Starts the program's GUI in its execution theater when the main class provides one;
     * dashboard panels it creates are added under the view's name.
     */
    @Override
    public void loadExecutionPanel(final IdentifiableView view, final IDEProgram program, final DataProvider dataProvider) {
        // The cast requires the program's main class to be a ScriptMainClass; any other type
        // throws ClassCastException.
        final ScriptMainClass mainClass = (ScriptMainClass) program.findMainClass();
        final IDETheater theaterNode = mainClass.getExecutionTheaterNode(this.externalAccessManager.getNodeResolver());
        // Without a theater node nothing is started and executionContext keeps its previous value.
        if (theaterNode != null) {
            final ProjectNode projectNode = program.getProjectNode();
            final DashboardHandler dashboardHandler = new DefaultDashboardHandler(getUIContext(), program.getFileHeader().getProgramName(),
                    (dashbodPanel, data) -> this.addDashboardPanel(dashbodPanel, view.getNameData()));
            try {
                // The started context is kept so commit or cancel can shut it down; the runtime
                // environment gets an empty process logger.
                this.executionContext = IDEProgram.start(createRuntimeEnvironment(dataProvider, dashboardHandler, program.getFileHeader(), ProcessLogger.EMPTY),
                        new GUIRunnable(projectNode, theaterNode), projectNode);
            } catch (IDEProgramExecutionException e) {
                // A failed start is shown in an exception dialog with the dialog title, and
                // executionContext is left unchanged.
                LNExceptionDialogCreator.newDialog(this.getUIContext())
                        .withTitle(this.dialogTitle)
                        .withMessage(LNException.getMessageDataFrom(e))
                        .withThrowable(e)
                        .show();
            }
        }
    }

    /**
     * Every runtime environment of this dialog shares the same external access manager and the
     * global communication handler, and uses a headless form panel handler.
     */
    @Override
    public RuntimeEnvironment createRuntimeEnvironment(final DataProvider dataProvider, final DashboardHandler dashboardHandler, final IDEFileHeader header,
                                                       final ProcessLogger processLogger) {
        return new RuntimeEnvironment(this.externalAccessManager, this.getCommunicationHandler(), new DialogExecutionConfiguration(header), dataProvider,
                dashboardHandler, FormPanelHandler.HEAD_LESS, processLogger, true);
    }

    @Override
    public IDEExternalAccessManager getExternalAccessManager() {
        return this.externalAccessManager;
    }

    /**
     * Chooses the handler by node ID: an assistant node loads an IDE program handler, an app
     * assistant node gets an app assistant handler, and any other node ID throws
     * IllegalStateException naming the delegate class.
     */
    private AssistantTaskHandler createTaskHandler(@NotNull final TreeDataNode referencedNode) throws ServerAccessException {
       if (EqualsAndHashCodeUtil.equals(referencedNode.getNodeID(), com.calnolio.summa.shared.NodeIDs.ASSISTANT)) {
            return IDEProgramTaskHandler.createAndLoad(referencedNode);
        } else if (EqualsAndHashCodeUtil.equals(referencedNode.getNodeID(), com.calnolio.summa.shared.NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE)) {
            return new YouniversalAppAssistantTaskHandler(referencedNode);
        } else {
            throw new IllegalStateException("Unhandled Assistant Class: " + referencedNode.getDelegateClass());
        }
    }

    /**
     * The new task shares this creator's continueOnError flag and its updater list; each handler
     * creates its task with this creator as environment and the shared object lock, and tasks are
     * added in handler order.
     */
    private AssistantExecutionTask createExecutionTask() throws LicenseException {
        final AssistantExecutionTask task = new AssistantExecutionTask(this.continueOnError, this.stateUpdaters);
        // A handler whose task cannot be created adds nothing to the execution task, and the
        // remaining handlers are still processed. A ServerAccessException and an IOException
        // are both shown to the user.
        for (AssistantTaskHandler taskLoader : this.taskHandlers) {
            try {
                final AssistantTask asstTask = taskLoader.createTask(this, this.objectLock);
                task.addTask(asstTask);
            } catch (ServerAccessException serverAccessException) {
                ServerAccessUIUtil.showErrorMessage(getUIContext(), serverAccessException);
            } catch (IOException ioException) {
                LNOptionPane.showErrorMessage(getUIContext().getXWindow(), UIText.DE("Ausf\u00fchren"), LNException.getMessageDataFrom(ioException));
            }
        }
        return task;
    }

    /**
     * Taken from the application component singleton on each call rather than stored.
     */
    private IDECommunicationHandler getCommunicationHandler() {
        return AbstractIDECommunicationApplicationComponent.getInstance().getIDECommunicationHandler();
    }

    /**
     * Internal state updater: a null view throws NullPointerException, views that are not tree
     * nodes or not assistant nodes are ignored, and for assistant nodes the program node state is
     * updated under the shared object lock.
     */
    private void updateAssistantState(final IdentifiableView view, final StateOwner.ExecutionState state) {
        Objects.requireNonNull(view);
        if (!(view instanceof TreeDataNode)) {
            return;
        }
        if (!AssistantNodeHelper.isAssistantNode((TreeDataNode) view)) {
            return;
        }

        AssistantNodeHelper.updateProgramNodeState(view.getObjectID(), state, this.objectLock);
    }

    /**
     * Der StateUpdater, welcher bei Status\u00e4nderungen eines Eintrags in der
     * Ausf\u00fchrungsliste aufgerufen wird.
     *
     */
    public interface StateUpdater {

        /**
         * Setzt den Status eines Eintrags und aktualisiert ihn.
         *
         * @param view Das View.
         * @param state Der Status.
         * @param numberOfExecutions Die Anzahl der Ausf\u00fchrungen.
         */
        void setState(IdentifiableView view, StateOwner.ExecutionState state, int numberOfExecutions);

    }

    /**
     * Process logger task that runs the collected assistant tasks one after another and reports
     * each state change to the updaters.
     */
    private class AssistantExecutionTask extends ProcessLoggerTask {

        /**
         * Filled through addTask before execute runs; execute clears it at the end, so a second
         * run would find no tasks.
         */
        private final List<AssistantTask> tasks = new ArrayList<>();
        private final boolean continueOnError;
        private final List<StateUpdater> stateUpdaters;

        private AssistantExecutionTask(final boolean p_continueOnError, @NotNull final List<StateUpdater> p_stateUpdaters) {
            this.continueOnError = p_continueOnError;
            this.stateUpdaters = p_stateUpdaters;
        }

        /**
         * Runs every task in list order while views are locked and external event handling is off;
         * the finally block restores everything whether the run ends normally, by error or by user
         * abort.
         */
        @Override
        public void execute() throws UserAbortedException {
            // Close button and configuration panel are disabled, and external event handling stays
            // off until the finally block turns it back on.
            disableCloseButtonAndConfigurationPanel();
            ExternalAccessManager.getInstance()
                    .setEventHandlingEnabled(false);
            try {
                // Locks the selected views before any task starts; if locking fails the
                // LockingException is logged, no task runs, and the finally block still unlocks.
                lockViews();

                AssistantTask asstTask;
                // The total task count is passed as numberOfExecutions to every notification, not
                // a running index: with three tasks each call gets 3.
                final int size = this.tasks.size();

                for (final Iterator<AssistantTask> it = this.tasks.iterator(); it.hasNext(); ) {
                    asstTask = it.next();
                    final IdentifiableView resourceNode = asstTask.getResourceNode();

                    // Apps im Status CREATED oder DELETING sind nicht ausf\u00fchrbar!
                    if (resourceNode instanceof TreeDataNode && (EqualsAndHashCodeUtil
                            .equals(((TreeDataNode) resourceNode).getNodeID(), NodeIDs.APP_NODE)
                            || EqualsAndHashCodeUtil
                            .equals(((TreeDataNode) resourceNode).getNodeID(), NodeIDs.YOUNIVERSAL_APP_ASSISTANT_NODE)
                            || EqualsAndHashCodeUtil
                            .equals(((TreeDataNode) resourceNode).getNodeID(), NodeIDs.ASSISTANT))) {
                        // The app state is read from the node's "appState" user object; apps in
                        // CREATED or DELETING state are rejected, while any other value, including
                        // none, lets the task run.
                        final AppsServlet.AppState appState =
                                (AppsServlet.AppState) resourceNode.getUserObject("appState");
                        // A rejected app gets no state-updater notification, only a logged error
                        // naming the app and its state, with an extra hint for CREATED apps to
                        // initialize them manually.
                        if (appState == AppsServlet.AppState.CREATED || appState == AppsServlet.AppState.DELETING) {
                            final UITextBlockGlobalBuilder msg = UITextBlockGlobalBuilder.create();
                            final UIText text = UIText.textDE(
                                            "Die App '%1' kann nicht ausgef\u00fchrt werden, "
                                                    + "weil sie sich im Status\u00a0'%2'\u00a0befindet!")
                                    .param("%1", resourceNode.getNameData())
                                    .param("%2",
                                            appState == AppsServlet.AppState.CREATED
                                                    ? UIText.DE("nicht initialisiert")
                                                    : UIText.DE("gel\u00f6scht"))
                                    .build();
                            msg.append(text).appendLine();
                            if (appState == AppsServlet.AppState.CREATED) {
                                msg.append(UIText.textDE(
                                                "Initialisieren Sie die App manuell"
                                                        + " in der Detailansicht der App!")
                                        .build());
                            }
                            logError(msg.toUITextBlock());

                            // With continueOnError the next task is tried; otherwise the whole run
                            // ends here, and the finally block still unlocks and cleans up.
                            if (this.continueOnError) {
                                continue;
                            } else {
                                return;
                            }
                        }
                    }

                    try {
                        // Registered as interruptable so a user abort reaches the running task;
                        // the finally below always removes it again.
                        this.addInterruptable(asstTask);
                        // Each task is reported RUNNING before it starts and OK only after start
                        // and kill both return; failures report ERROR or ABORTED in the catch
                        // block instead.
                        this.notifyStateUpdaters(resourceNode, StateOwner.ExecutionState.RUNNING, size);
                        asstTask.start(logProcess(UIText.textDE("Assistent: '%1' (OID: %2)")
                                .param("%1", resourceNode.getNameData())
                                .param("%2", resourceNode.getObjectID())
                                .build()));
                        asstTask.kill();
                        this.notifyStateUpdaters(resourceNode, StateOwner.ExecutionState.OK, size);
                    } catch (AssistantExecutionException e) {
                        // The real cause is unwrapped by up to two levels: for
                        // AssistantExecutionException wrapping IDEProgramExecutionException
                        // wrapping UserAbortedException, the UserAbortedException is found and the
                        // run is aborted.
                        Throwable cause = e.getCause();
                        if (cause instanceof IDEProgramExecutionException) {
                            cause = cause.getCause();
                        }
                        // A user abort marks the task ABORTED, logs it and rethrows the abort,
                        // ending the whole run regardless of continueOnError.
                        if (cause instanceof UserAbortedException) {
                            this.notifyStateUpdaters(resourceNode, StateOwner.ExecutionState.ABORTED, size);
                            logError(e);
                            throw (UserAbortedException) cause;
                        } else if (cause instanceof ScriptExecutionAbortedException) {
                            // A script abort also ends the whole run: its own UserAbortedException
                            // cause is rethrown when present, otherwise a new UserAbortedException
                            // is thrown.
                            this.notifyStateUpdaters(resourceNode, StateOwner.ExecutionState.ABORTED, size);
                            final ScriptExecutionAbortedException scriptEx = (ScriptExecutionAbortedException) cause;
                            logError(e);
                            if (scriptEx.getCause() instanceof UserAbortedException) {
                                throw (UserAbortedException) scriptEx.getCause();
                            }
                            throw new UserAbortedException();
                        } else {
                            // Any other failure marks the task ERROR and is logged; only
                            // continueOnError decides whether the next task runs.
                            this.notifyStateUpdaters(resourceNode, StateOwner.ExecutionState.ERROR, size);
                            logError(e);
                            if (!this.continueOnError) {
                                return;
                            }
                        }
                    } finally {
                        this.removeInterruptable(asstTask);
                    }
                }
            } catch (LockingException lockingException) {
                // A locking failure is logged to the process logger rather than thrown to the
                // caller.
                logError(lockingException);
            } finally {
                // Order of cleanup: views are unlocked, executionFinished makes the lock key
                // supplier return Text.NIL, every task is killed and the list cleared, and event
                // handling is enabled again.
                unlockViews();
                executionFinished = true;
                tasks.forEach(AssistantTask::kill);
                tasks.clear();
                ExternalAccessManager.getInstance()
                        .setEventHandlingEnabled(true);
            }
        }

        /**
         * Called only by createExecutionTask while building the task, before execute runs.
         */
        private void addTask(@NotNull final AssistantTask p_task) {
            this.tasks.add(p_task);
        }

        /**
         * Locks the object IDs of all selected views at once; several views with the same object
         * ID become one entry in the set.
         */
        private void lockViews() throws LockingException {
            final var objects =
                    AssistantExecutionDialogCreator.this.selectedViews.stream().map(IdentifiableView::getObjectID).collect(Collectors.toSet());
            AssistantExecutionDialogCreator.this.objectLock.lockObjects(objects);
        }

        /**
         * Releases through unlockAllObjects on the shared lock; called from the finally block of
         * execute.
         */
        private void unlockViews() {
            AssistantExecutionDialogCreator.this.objectLock.unlockAllObjects();
        }

        /**
         * Calls every updater in list order, so the internal assistant-state updater always runs
         * before the caller's updaters.
         */
        private void notifyStateUpdaters(final IdentifiableView p_resourceNode, final StateOwner.ExecutionState p_state,
                                         final int p_numberOfExecutions) {
            for (StateUpdater stateUpdater : this.stateUpdaters) {
                stateUpdater.setState(p_resourceNode, p_state, p_numberOfExecutions);
            }
        }
    }
}
