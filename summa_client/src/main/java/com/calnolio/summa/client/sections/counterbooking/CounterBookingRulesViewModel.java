package com.calnolio.summa.client.sections.counterbooking;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.widgets.splitpane.RotatingSplitPane;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalTreeViewModelDelegate;
import com.calnolio.summa.client.sections.journal.automaticbooking.AbstractCounterBookingRulesDPSectionModel;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerMapWrapper;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingRulesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.util.List;

import javax.swing.SwingUtilities;

import ln.base_util.Util;

/**
 * Implements the JournalTreeViewModelDelegate interface to be used as a delegate by a
 * JournalTreeViewModel to display counter-booking rule configurations that correspond
 * to the currently selected financial area and time level. Acts mainly as a delegate holder
 * and configuration entity but delegates most functionalities to other classes.
 *
 */
public final class CounterBookingRulesViewModel implements JournalTreeViewModelDelegate {

    /**
     * Field initializers run before the constructor body, so the anonymous listeners and delegates
     * declared below already exist when the constructor passes them on.
     */
    private final CounterBookingRulesTreeViewModel treeViewModel; /**tree structure delegate */
    private final CounterBookingCellFormatter cellFormatter; /** format delegate */
    private final CounterBookingDetailController detailController; /** detail-panel delegate */
    private final EDSContext context;

    private JournalTreeViewModel journalViewModel;
    private FinancialAreaTreeDataNode financialArea; /** hold a reference to the current fi-area */
    private TimeLevelTreeDataNode timeLevel; /** hold a reference to the current time-level */

    /**
     * Reusable instance to make {@link JournalTreeViewModel} aware of changes to counter-booking rules objects.
     */
    private final CounterBookingRulesDataModelManager.CounterBookingRulesChangeListener modelListener =
            new CounterBookingRulesDataModelManager.CounterBookingRulesChangeListener() {
        // Registered only while the section is selected, and it expects setOwner to have been
        // called by then.
        public void counterBookingRulesModelChanged() {
            /* Cause repaint. */
            journalViewModel.fireTreeTableTotalReset();
        }
    };

    /**
     * Reusable instance to make {@link JournalTreeViewModel} aware of changes to the visibility of the DetailPanel.
     */
    private final ExplorerDetailSection.VisibilityListener visibilityListener = new ExplorerDetailSection.VisibilityListener() {
        // Added in the constructor and not removed by sectionDeselected, so this runs whether or
        // not the section is active. journalViewModel must already be set when the panel's
        // visibility first changes.
        public void visibilityChanged() {
            journalViewModel.fireTreeTableTotalReset();
        }
    };

    /**
     * Reusable instance to make {@link JournalTreeViewModel} aware of changes to the rotation state of the DetailPanel.
     */
    private final ExplorerDetailSection.StateListener stateListener = new ExplorerDetailSection.StateListener() {
        public void stateChanged(final RotatingSplitPane.RotationState oldState, final RotatingSplitPane.RotationState newState) {
            journalViewModel.fireTreeTableTotalReset();
        }
    };

    /**
     * One instance is registered for three property names and tells them apart by name. Show-type
     * changes only repaint. A financial-area or time-level change also rebuilds the tree.
     */
    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {

        public void propertyChange(final PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(), "accountShowType")) {
                journalViewModel.fireTreeTableTotalReset();

            } else if (Util.equals(evt.getPropertyName(), "journalConsolidatable")
                        || Util.equals(evt.getPropertyName(), "journalTimeLevel")) {

                /* There is a new financial-area/time-level so the old tree-structure must
                 * be discarded (but the listener is still active). Flush the detail panel as well.
                 */
                treeViewModel.resetTree();
                // Pairs with explorerNodeWillChange, which vetoableListener calls before the same
                // property changes.
                getDetailPanel2().explorerNodeChanged();
            }
        }
    };

    /**
     * Never throws a veto. It is used only to warn the detail panel before the financial area or
     * time level changes.
     */
    private final VetoableChangeListener vetoableListener = new VetoableChangeListener() {

        public void vetoableChange(PropertyChangeEvent evt) throws PropertyVetoException {
            getDetailPanel2().explorerNodeWillChange();
        }
    };

    private final AccountManager.Listener accountListener = new AccountManager.Listener() {
        public void accountDataChanged(AccountTreeDataNode account) {
            // Changed values of one account only need the data redrawn.
            journalViewModel.fireTreeTableDataChanged();
        }

        public void accountStructureChanged(long[] parentIIDs) {
            // Nodes were added or removed below the given parents, so the whole tree table is
            // reset.
            journalViewModel.fireTreeTableTotalReset();
        }
    };

    private final CounterBookingRulesTreeViewModel.Delegate treeListener = new CounterBookingRulesTreeViewModel.Delegate() {

        public JournalTreeViewModel getOwner() {
            return journalViewModel;
        }

        public ClarkAppFrameViewConfig getViewConfig() {
            return getClarkViewConfig();
        }

        // Looks the node up in the rule map of the current financial area and time level. The
        // formatter treats a null result as no rules configured.
        public CounterBookingContainerMapWrapper getCounterBookingRulesDataContainer(TreeDataNode parentNode) {
            return getDataModelManager()
                    .getCounterBookingMap(financialArea, timeLevel).get(parentNode);
        }

        public CounterBookingRulesDataContainer getAssociatedContainer(final TreeDataNode node,
                final CounterBookingContainerValueType valueType) {
            return getDataModelManager().getAssociatedContainer(financialArea, timeLevel, node, valueType);
        }

        public FinancialAreaTreeDataNode getFinancialArea() {
            // Goes through the outer getter so both delegates see the same current financial area
            // and time level.
            return CounterBookingRulesViewModel.this.getFinancialArea();
        }

        public TimeLevelTreeDataNode getTimeLevel() {
            return CounterBookingRulesViewModel.this.getTimeLevel();
        }
    };

    private final CounterBookingCellFormatter.RulesDataSource dataSource = new CounterBookingCellFormatter.RulesDataSource() {

        public boolean isAllChildrenConfigured(final TreeDataNode node) {
            return treeViewModel.isAllChildrenConfigured(node);
        }

        public CounterBookingContainerMapWrapper getCounterBookingRulesDataContainer(final TreeDataNode node) {
            return getDataModelManager()
                    .getCounterBookingMap(financialArea, timeLevel).get(node);
        }

        public CounterBookingRulesDataContainer getAssociatedContainer(final TreeDataNode node,
                final CounterBookingContainerValueType valueType) {
            return getDataModelManager().getAssociatedContainer(financialArea, timeLevel, node, valueType);
        }

        public FinancialAreaTreeDataNode getCurrentFinancialArea() {
            return financialArea;
        }
    };

    /**
     * Set only between sectionSelected and sectionDeselected. update() rebuilds the tree and
     * refreshes the panel only while this is true.
     */
    private boolean sectionActive = false;

    /**
     * Create a new CounterBookingRulesViewModel and set the {@link EDSContext} instance that is hosting
     * this model implementation.
     * @param context {@link EDSContext} instance hosting this {@link JournalTreeViewModelDelegate}
     */
    public CounterBookingRulesViewModel(final EDSContext context) {
        this.context = context;
        // The tree model gets the account listener so account changes reach the journal tree.
        treeViewModel = new CounterBookingRulesTreeViewModel(treeListener, context, accountListener);
        cellFormatter = new CounterBookingCellFormatter(dataSource);
        detailController = new CounterBookingDetailController();

        // Registered for the lifetime of this object, not per section selection.
        context.getDefaultExplorerDetailSection().addVisibilityListener(visibilityListener);
        context.getDefaultExplorerDetailSection().addDetailPanelStateListener(stateListener);
    }

    /**
     * Return the format of this cell.
     * @param element an object in the Hierarchy, a Rule or an Account
     * @param col A Column
     * @return The format of this cell
     */
    public LNCellFormat getCellFormat(final Object element, final int col) {
        return cellFormatter.getFormat(element, col);
    }

    /**
     * Takes a <code>IdentifiableView</code> object and returns a list of DetailPanel-controller-classes that
     * match the view used.
     * @param view The <code>identifiableView</code> class currently used in explorer
     * @return A <code>List</code> of classes to be displayed in the detail panel
     */
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(final IdentifiableView view) {
        return detailController.getCurrentDPSectionClassList(view);
    }

    /**
     * Takes the current financial area and time level from the view config (if a financial area is selected),
     * initialises the detail panel model with them and passes the model on to the detail controller.
     * @param model
     * @param keepDataOpen
     */
    public void configureDPSectionModel(final DPSectionModel model, final boolean keepDataOpen) {
        final ClarkAppFrameViewConfig viewConfig = getClarkViewConfig();

        // The stored financial area and time level are replaced only when the journal
        // consolidatable is a financial area. Otherwise the previous values stay, and they are
        // null if none was ever set. The time-level cast assumes a time-level node whenever a
        // financial area is selected.
        if (viewConfig.getJournalConsolidatable() instanceof FinancialAreaTreeDataNode) {
            financialArea = (FinancialAreaTreeDataNode) viewConfig.getJournalConsolidatable();
            timeLevel = (TimeLevelTreeDataNode) viewConfig.getJournalTimeLevel();
        }

        /* Initiate the fi-area and time-level for the detail panel model. */
        final AbstractCounterBookingRulesDPSectionModel counterBookingModel
            = (AbstractCounterBookingRulesDPSectionModel) model;
        counterBookingModel.init(financialArea, timeLevel);

        detailController.configureDPSectionModel(model, keepDataOpen);
    }

    /**
     * Set the Journal Tree View Model object.
     * @param journalViewModel
     */
    public void setOwner(final JournalTreeViewModel journalViewModel) {
        this.journalViewModel = journalViewModel;
    }

    /**
     * Register the section-listeners to automatically manage the connected section state.
     * This should be done when the section is selected.
     */
    public void sectionSelected() {
        // Every listener added here is removed again in sectionDeselected. The data-model manager
        // is a shared instance, so a missing removal keeps this object reachable from it.
        getDataModelManager().addListener(modelListener);
        treeViewModel.activate();

        // For both journal properties the vetoable listener comes before the property listener:
        // the detail panel is told of the coming change before the tree is reset.
        getClarkViewConfig().getVetoableChangeFacade().addVetoableChangeListener(
                "journalConsolidatable", vetoableListener);
        getClarkViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "journalConsolidatable", propertyListener);
        getClarkViewConfig().getVetoableChangeFacade().addVetoableChangeListener(
                "journalTimeLevel", vetoableListener);
        getClarkViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "journalTimeLevel", propertyListener);

        getClarkViewConfig().getPropertyChangeFacade().addPropertyChangeListener(
                "accountShowType", propertyListener);

        // Set last, so update() resets nothing until all listeners are in place.
        sectionActive = true;
    }

    /**
     * Unregister the section-listeners to automatically manage the connected section state.
     * This should be done when the section is deselected.
     */
    public void sectionDeselected() {
        // Cleared first, so an update() during teardown only stores the values.
        sectionActive = false;

        getDataModelManager().removeListener(modelListener);
        treeViewModel.deactivate();

        getClarkViewConfig().getVetoableChangeFacade().removeVetoableChangeListener(
                "journalConsolidatable", vetoableListener);
        getClarkViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "journalConsolidatable", propertyListener);
        getClarkViewConfig().getVetoableChangeFacade().removeVetoableChangeListener(
                "journalTimeLevel", vetoableListener);
        getClarkViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "journalTimeLevel", propertyListener);
        getClarkViewConfig().getPropertyChangeFacade().removePropertyChangeListener(
                "accountShowType", propertyListener);
    }

    public TreeDataNode getRoot() {
        return treeViewModel.getRoot();
    }

    /**
     * In the case of Counter-booking explorer this should always be false.
     * @return <code>false</code>
     */
    public boolean isRootVisible() {
        // The root is a hidden container; only its children are shown.
        return false;
    }

    public FinancialAreaTreeDataNode getFinancialArea() {
        return financialArea;
    }

    public TimeLevelTreeDataNode getTimeLevel() {
        return timeLevel;
    }

    public Object getChild(final Object parent, final int index) {
        return treeViewModel.getChild(parent, index);
    }

    public int getChildCount(final Object parent) {
        return treeViewModel.getChildCount(parent);
    }

    public int getIndexOfChild(final Object parent, final Object child) {
        return treeViewModel.getIndexOfChild(parent, child);
    }

    public Object getParent(final Object child) {
        return treeViewModel.getParent(child);
    }

    public Object getDataItem(final Object hierarchyObject, final int column) {
        return treeViewModel.getDataItem(hierarchyObject, column);
    }

    public LNTableCellType getCellType(final Object node, final int column) {
        // The node is ignored; the type depends on the column alone.
        return cellFormatter.getCellType(column);
    }

    /**
     * Set the value of this object, when modified within the table.
     * If the tree model accepts the change, the detail panel is refreshed when it is visible.
     * @param parent The object that one of the objects of its lines has been modified.
     * @param value The new value to be set.
     */
    public void setDataItem(final Object parent, final Object value) {
         // The tree model returns false when it rejects the value; the panel is then left as it
         // is.
         if (treeViewModel.setDataItem(parent, value)) {
             refreshDetailPanelIfVisible();
         }
    }

    /**
     * Return the number of columns of the tree model.
     * @return the number of columns
     */
    public int getColumnCount() {
        return treeViewModel.getColumnCount();
    }

    /**
     * Update the financial area and time level. If the section is active right now, this will also reset
     * the tree and refresh the detail panel.
     * @param fiArea The financial area selected
     * @param tl The time level selected
     */
    public void update(final FinancialAreaTreeDataNode fiArea, final TimeLevelTreeDataNode tl) {
        financialArea = fiArea;
        timeLevel = tl;
        // While inactive only the values are stored. The tree is rebuilt when a later change
        // arrives while the section is selected.
        if (sectionActive) {
            /* Make sure all nodes in the journal-tree are refreshed later. */
            treeViewModel.resetTree();
            getDetailPanel2().refreshDetailPanel();
        }
    }

    public boolean isModelLoaded() {
        // Rules are read from the shared data-model manager on demand, so nothing is pending.
        return true;
    }

    public LNTreeTableExpansionController createExpansionController() {
        return new CounterBookingRulesTreeViewModel.ExpansionController(treeViewModel);
    }

    public TreeDataNode getNodeToExpandOnJournalChange() {
        return getRoot();
    }

    void refreshDetailPanelIfVisible() {
        // A hidden panel is not refreshed.
        if (!isDetailPanelVisible2()) {
            return;
        }

        // Deferred to a later event on the Swing event thread, so the current table edit finishes
        // before the panel reloads.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                getDetailPanel2().refreshDetailPanel();
            }
        });
    }

    private ClarkAppFrameViewConfig getClarkViewConfig() {
        return (ClarkAppFrameViewConfig) context.getAppFrameViewConfig();
    }

    private DetailPanel getDetailPanel2() {
        return context.getDefaultExplorerDetailSection().getDetailPanel();
    }

    private boolean isDetailPanelVisible2() {
        return context.getDefaultExplorerDetailSection().isDetailPanelVisible();
    }

    private CounterBookingRulesDataModelManager getDataModelManager() {
        // One shared manager for all instances; the rule maps are keyed by financial area and time
        // level.
        return CounterBookingRulesDataModelManager.getInstance();
    }
}
