/*
 * Builds the toolbar of the counter booking rules section, with a synchronize toggle, an optional
 * account show type toggle, and links to expand all rules, copy rules and show sales tax. Clicks
 * write into the shared ClarkAppFrameViewConfig, and that config's property changes flow back
 * through propertyChangeListener into the button states. activate and deactivate form a pair that
 * adds and removes the same config and explorer listeners. The copy action checks the explorer
 * selection, asks for target journals in a dialog and runs a server copy under a please-wait
 * dialog that gets status through a keyed listener.
 */
package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSectionToolBar;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.applicationframe.toolbar.ToolBarGroup;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.LNToggleButton;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitBuilder;
import com.calnolio.lisa.widgets.dialogs.pleasewait.PleaseWaitStatusForwarder;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.sections.journal.automaticbooking.ChooseJournalDialogCreator;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountShowTypeButton;
import com.calnolio.summa.client.widgets.SalesTaxHyperLink;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelElement;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeListener;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_util.Util;

/**
 * Toolbar of the counter booking rules section.
 */
public final class CounterBookingRulesToolbar extends ExplorerDetailSectionToolBar {

    /**
     * Cast from the constructor argument; it is read or written by every listener and every update
     * method.
     */
    private final ClarkAppFrameViewConfig appFrameViewConfig;
    /**
     * Gives access to the explorer, the UI context and the section's view model.
     */
    private final CounterBookingRulesSection section;

    /**
     * Its selected state mirrors isJournalPropertiesSynchronized, and clicks write the new state
     * back into the config.
     */
    private final LNToggleButton synchronizeButton = LNToggleButton.createToolbarToggleButton(Text.NIL,
                                                                                              Symbol.SYNCHRONIZE_24,
                                                                                              UIText.DE(
                                                                                                      "Synchronisation von Datenebene und Buchungskreis "
                                                                                                      + "mit Bilanz/GuV"));
    /**
     * Not final because buildToolBarGroups creates it; it always gets its item listener, even when
     * the permission check leaves it off the toolbar.
     */
    private LNToggleButton accountShowTypeButton;

    private final LNHyperlink showAllRulesLink = new LNHyperlink(UIText.DE("Alle Buchungsregeln anzeigen"),
                                                                 UIText.DE(
                                                                         "Öffnet den Baum soweit, dass alle "
                                                                         + "vorhandenen Gegenbuchungs-Konfigurationen "
                                                                         + "sichtbar sind."));

    /**
     * Usable only when updateCopyRulesState finds the needed permissions and a current explorer
     * node.
     */
    private final LNHyperlink copyRulesLink = new LNHyperlink(UIText.DE("Buchungsregeln in andere Journale übernehmen"));

    /**
     * Initialised at the end of the constructor with the section's UI context and the view config.
     */
    private final SalesTaxHyperLink salesTaxLink = new SalesTaxHyperLink();

    /**
     * Any change of the explorer's selected node recomputes whether copying is allowed.
     */
    private final PropertyChangeListener selectionListener = event -> updateCopyRulesState();
    /**
     * Registered in activate for exactly four property names. Each name maps to one update method,
     * and any other name raises an IllegalStateException.
     */
    private final PropertyChangeListener propertyChangeListener = event -> {
        if (Util.equals(event.getPropertyName(), "journalSynchronization")) {
            updateSynchronizedState();
        } else if (Util.equals(event.getPropertyName(), "accountShowType")) {
            updateAccountShowTypeState();
        } else if (Util.equals("journalConsolidatable", event.getPropertyName())
                   || Util.equals("journalTimeLevel", event.getPropertyName())) {
            // A change of either of these two properties reruns the copy-rules check.
            updateCopyRulesState();
        } else {
            throw new IllegalStateException("snh: unsupported property " + event.getPropertyName());
        }
    };

    private final ActionListener synchronizeListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent evt) {
            // The config write is deferred to a later run on the Swing event queue and reads the
            // button state when that task runs.
            SwingUtilities.invokeLater(() ->
                    appFrameViewConfig.setJournalPropertiesSynchronized(synchronizeButton.isSelected()));
        }
    };

    private final ActionListener expandListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent evt) {
            // Deferred to the event queue; the view model builds the expansion controller that
            // tells the explorer which paths to open.
            SwingUtilities.invokeLater(() ->
                    section.getExplorer().expandPathes(section.getCounterBookingRulesViewModel().createExpansionController()));
        }
    };

    /**
     * Copies the selected rules into other journals. Each failed check returns early with an
     * information message, and a cancelled dialog returns without any server call.
     */
    private final ActionListener copyRulesListener = new ActionListener() {
        @Override
        public void actionPerformed(final ActionEvent evt) {
            final UIContext uiContext = section.getUIContext();

            // Prerequisite 1: TreeDataNodes have to be selected.
            final Set<TreeDataNode> selectedNodes = getSelectedNodes2();
            // The set is also empty when the selection holds no TreeDataNode objects, because
            // getSelectedNodes2 drops all other types.
            if (selectedNodes.isEmpty()) {
                LNOptionPane.showInformationMessage(uiContext.getUiContainer(),
                                                    UIText.DE("Hinweis"),
                                                    UIText.DE(
                                                            "Bitte selektieren Sie mindestens eine " + "Buchungsregel!"));
                return;
            }

            // Prerequisite 2: Only valid rules can be chosen.
            for (final TreeDataNode node : selectedNodes) {
                // A single invalid node blocks the whole copy, so the valid nodes are not copied
                // either.
                if (isInvalidRule(node)) {
                    LNOptionPane.showInformationMessage(uiContext.getUiContainer(),
                                                        UIText.DE("Hinweis"),
                                                        UIText.DE(
                                                                "Bitte selektieren Sie ausschließlich "
                                                                + "gültige Buchungsregeln!"));
                    return;
                }
            }

            final CounterBookingRulesViewModel viewModel = CounterBookingRulesToolbar.this.section.getCounterBookingRulesViewModel();
            // Both values are stripped before they go to the dialog and to the server. The cast
            // requires the view model's financial area to be a FinancialAreaTreeDataNode.
            final FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) viewModel.getFinancialArea().
                    strip();
            final TimeLevelTreeDataNode timeLevel = viewModel.getTimeLevel().strip();

            // Selection of the journals to which the rules should be copied.
            final ChooseJournalDialogCreator.Result result = ChooseJournalDialogCreator.showDialog(
                    uiContext.getUiContainer(), uiContext, financialArea, timeLevel,
                    selectedNodes.toArray(new TreeDataNode[0]));

            if (result.wasDialogCanceled()) {
                return;
            }

            final boolean callForChildren = result.isAllChildren();
            // Stripped views are collected in hash sets, so views whose stripped forms are equal
            // are sent only once.
            final Set<IdentifiableView> accountingAreas = new HashSet<>();
            for (final IdentifiableView areaView : result.getSelectedAccountingAreas()) {
                accountingAreas.add(areaView.strip());
            }
            final Set<IdentifiableView> timeLevels = new HashSet<>();
            for (final IdentifiableView timeLevelView : result.getSelectedTimeLevels()) {
                timeLevels.add(timeLevelView.strip());
            }
            final Set<IdentifiableView> treeDataNodes = new HashSet<>();
            for (final TreeDataNode treeDataNode : selectedNodes) {
                treeDataNodes.add(treeDataNode.strip());
            }

            // Copy rules to selected journals.
            final String statusKey = System.currentTimeMillis() + this.getClass().toString();
            // The status key joins the current time in milliseconds with the listener's class
            // string, so a time of 12345 gives 12345 followed by that string. The task runs the
            // server copy with the stripped sets and shows a ServerAccessException as an error
            // message instead of letting it escape.
            final Runnable runnable = () -> {
                try {
                    ServletAccess.get(CounterBookingPanelServlet.class).
                            createCounterBookingCopy(statusKey, treeDataNodes, financialArea.getObjectID(),
                                                     timeLevel.getObjectID(), accountingAreas, timeLevels,
                                                     callForChildren);
                } catch (final ServerAccessException exp) {
                    ServerAccessUIUtil.showErrorMessage(uiContext, exp);
                }
            };

            final PleaseWaitStatusForwarder statusForwarder = new PleaseWaitStatusForwarder();
            // The forwarder is registered under statusKey before the task starts, so status
            // messages sent with that key reach the please-wait dialog.
            getAccessBridge().addStatusListener(statusKey, statusForwarder);
            new PleaseWaitBuilder().setUiContext(uiContext).
                    setMessage(UIText.DE("Kopieren der Gegenbuchung")).
                    setStatusForwarder(statusForwarder).setTask(runnable).setPrefWidth(520).buildAndShow();
            // Removed once buildAndShow returns, so the bridge keeps no forwarder for this run.
            getAccessBridge().removeStatusListener(statusKey, statusForwarder);
            // Runs after the copy whether or not the server call failed, since the runnable
            // catches ServerAccessException itself.
            viewModel.refreshDetailPanelIfVisible();
        }
    };

    private final ItemListener showTypeListener = new ItemListener() {
        @Override
        public void itemStateChanged(final ItemEvent evt) {
            // Only events from the account show type button are handled. Selected maps to 1 and
            // unselected to 2, which matches updateAccountShowTypeState, where the button is
            // selected when the config holds 1.
            if (evt.getSource() == accountShowTypeButton) {
                applyAccountShowType(accountShowTypeButton.isSelected() ? (byte) 1 : (byte) 2);
            }
        }

        private void applyAccountShowType(final byte newAccountShowType) {
            // Deferred to the Swing event queue like the other config writes.
            SwingUtilities.invokeLater(() -> appFrameViewConfig.setAccountShowType(newAccountShowType));
        }
    };

    /**
     * Creates a new
     * <code>CounterBookingRulesToolbar</code>.
     *
     * @param section          the section of the toolbar
     * @param appFrameViewConfig app frame configuration
     */
    CounterBookingRulesToolbar(final CounterBookingRulesSection section, final AppFrameViewConfig appFrameViewConfig) {
        // The search provider is set on the default configuration before that configuration goes
        // to the superclass.
        super(section, createDefaultToolBarConfiguration().setSearchprovider(new CounterBookingSearchProvider(section)));
        this.section = section;
        this.appFrameViewConfig = (ClarkAppFrameViewConfig) appFrameViewConfig;
        // Relies on appFrameViewConfig, so it must run after that field is set.
        buildToolBarGroups();
        this.salesTaxLink.init(section.getUIContext(), appFrameViewConfig);
    }

    /**
     * Activates property change listeners.
     */
    @Override
    public void activate() {
        super.activate();
        // Each registration here has a matching removal in deactivate; without that removal, a
        // deactivated toolbar would keep reacting to config changes.
        this.appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalSynchronization",
                                                                                    this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("accountShowType",
                                                                                    this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalConsolidatable",
                                                                                    this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalTimeLevel",
                                                                                    this.propertyChangeListener);
        this.section.getExplorer().getPropertyChangeFacade().
                addPropertyChangeListener(Explorer.SELECTED_NODE, this.selectionListener);
        // States are read once after registering, because changes made while the toolbar was
        // inactive reached no listener.
        updateSynchronizedState();
        updateAccountShowTypeState();
        updateCopyRulesState();
    }

    /**
     * Deactivates property change listeners.
     */
    @Override
    public void deactivate() {
        super.deactivate();
        this.appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalSynchronization",
                                                                                       this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("accountShowType",
                                                                                       this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalConsolidatable",
                                                                                       this.propertyChangeListener);
        this.appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalTimeLevel",
                                                                                       this.propertyChangeListener);
        this.section.getExplorer().getPropertyChangeFacade().
                removePropertyChangeListener(Explorer.SELECTED_NODE, this.selectionListener);
    }

    private void updateSynchronizedState() {
        this.synchronizeButton.setSelected(this.appFrameViewConfig.isJournalPropertiesSynchronized());
    }

    private void buildToolBarGroups() {
        // Created regardless of the permission, because the listener wiring and
        // updateAccountShowTypeState use it even when it is not on the toolbar.
        this.accountShowTypeButton = new AccountShowTypeButton(this.appFrameViewConfig, true);
        final ToolBarGroup group = newGroup("counterBookingRulesToolbar");
        group.add(this.synchronizeButton);
        // The account show type toggle appears only with the permission to view accounts that are
        // not booked.
        if (SecurityManager.current().
                hasPermission(SummaPermissions.AccountPermissions.VIEW_NOT_BOOKED_ACCOUNTS)) {
            group.add(this.accountShowTypeButton);
        }
        group.add(this.showAllRulesLink);
        group.add(this.copyRulesLink);
        group.add(this.salesTaxLink);
        this.synchronizeButton.addActionListener(this.synchronizeListener);
        this.showAllRulesLink.addActionListener(this.expandListener);
        this.copyRulesLink.addActionListener(this.copyRulesListener);
        this.accountShowTypeButton.addItemListener(this.showTypeListener);
        // Initial states come from the config; the copy link gets its first state in activate.
        updateSynchronizedState();
        updateAccountShowTypeState();
    }

    private void updateCopyRulesState() {
        // Needs both the permission checks and a current explorer node; without a node, the link
        // stays unusable even with full permissions.
        final boolean enableButton = canCreateCounterBookingRules() && (section.getExplorer().
                                                                                getCurrentExplorerNode() != null);
        this.copyRulesLink.setUsable(enableButton);
    }

    private void updateAccountShowTypeState() {
        this.accountShowTypeButton.setSelected(this.appFrameViewConfig.getAccountShowType() == 1);
    }

    /**
     * Keeps only the selected tree table objects that are TreeDataNodes, and identical nodes
     * collapse into one set entry.
     */
    private Set<TreeDataNode> getSelectedNodes2() {
        final Object[] selection = this.section.getExplorer().getTreeTable().getSelectionModel().
                getSelection().getSelectedNodes();
        final Set<TreeDataNode> treeDataNodes = new HashSet<>();

        for (final Object aSelection : selection) {
            if (aSelection instanceof TreeDataNode) {
                treeDataNodes.add((TreeDataNode) aSelection);
            }
        }

        return treeDataNodes;
    }

    /**
     * With an accounting area as the financial area, the result is true only if the user has the
     * time level access permission, the accounting area create permission and the create counter
     * booking rules permission. A consolidation area needs the consolidation area create
     * permission instead, and any other financial area, or none, gives false.
     */
    private boolean canCreateCounterBookingRules() {
        final CounterBookingRulesViewModel model = this.section.getCounterBookingRulesViewModel();
        boolean hasTimeLevelTransactionAccessPermission;
        boolean hasTimeLevelCreatePermission;
        // Without a time level, no permission is checked at all.
        if (model.getTimeLevel() == null) {
            return false;
        } else {
            hasTimeLevelTransactionAccessPermission = SecurityManager.current().
                    hasPermission(SummaPermissions.createTimeLevelAccessPermission(
                            model.getTimeLevel().getObjectID(), true));
        }
        if (model.getFinancialArea() instanceof AccountingAreaTreeDataNode) {
            hasTimeLevelCreatePermission = SecurityManager.current().hasPermission(
                    DimensionAccess.getInstance().getAccountingAreaDataModel().
                            createPermission(model.getFinancialArea().getObjectID(), true));

            return hasTimeLevelTransactionAccessPermission && hasTimeLevelCreatePermission
                   && SecurityManager.current().hasPermission(
                    SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        } else if (model.getFinancialArea() instanceof ConsolidationAreaTreeDataNode) {
            hasTimeLevelCreatePermission = SecurityManager.current().hasPermission(
                    DimensionAccess.getInstance().getConsolidationAreaDataModel().createPermission(
                            model.getFinancialArea().getObjectID(), true));

            return hasTimeLevelTransactionAccessPermission && hasTimeLevelCreatePermission
                   && SecurityManager.current().hasPermission(
                    SummaPermissions.CounterBookingRulesPermissions.CREATE_COUNTER_BOOKING_RULES);
        } else {
            return false;
        }
    }

    private boolean isInvalidRule(final TreeDataNode treeDataNode) {
        // nodes with the special ID -123 or without delegate class are no rules
        if (treeDataNode.getObjectID() == -123L
            || treeDataNode.getDelegateClass() == null) {
            return true;
        } else if (isCalculated((PositionModelElement) treeDataNode)) {
            return true;
        } else {
            return isSeparatorLine((PositionModelElement) treeDataNode);
        }
    }

    /**
     * The null check only guards against a null argument.
     */
    private boolean isCalculated(final PositionModelElement positionElement) {
        return positionElement != null && CreatableWorkspaceElement.isCalculated(positionElement.
                getCreatableWorkspaceElement());
    }

    private boolean isSeparatorLine(final PositionModelElement positionElement) {
        return positionElement != null && positionElement.getCreatableWorkspaceElement() == CreatableWorkspaceElement.
                SEPARATOR_LINE;
    }

    /**
     * Gets the bridge singleton inside AccessController.doPrivileged, so the lookup runs with this
     * class's permissions and not those of its callers.
     */
    private static SarahAccessBridge getAccessBridge() {
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) () -> SarahAccessBridge.getInstance());
    }
}
