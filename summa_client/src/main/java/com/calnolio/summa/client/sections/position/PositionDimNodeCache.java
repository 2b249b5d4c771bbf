/*
 * Builds and caches the child lists that a position tree shows, where each position's children are
 * its sub-positions followed by the accounts AccountManager returns for it, both passed through
 * one shared account-and-position filter. Per position, a NodeEntry keeps a rewritten child list
 * in which reference positions become one wrapper per value holder and the children of position
 * 1714 are chosen by the retained-earnings view type; positions with nothing to rewrite fall back
 * to the tree node's own children. Callers must call countChildren for a node before getDimNode,
 * because counting builds the filtered list that indexing reads and registers the node's position
 * model. registerListeners hooks the data models, view-config properties, the LEP usage manager,
 * each position model and AccountManager. Their events clear the caches and rebuild the filter,
 * then tell each registered Listener through structureChanged or dataChanged.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.misc.AccountAndPositionFilter;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.misc.ConsolidatableFilter;
import com.calnolio.summa.client.sections.position.properties.reference.ReferenceCalculationUtilities;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.serveraccess.LEPUsageManager;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.DebitCreditDisplayScope;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.CalculatedPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.Util;

/**
 * Holds no locking, so each call and each listener callback is expected to run on one thread.
 */
class PositionDimNodeCache {
    private final PositionMultiDimNodeSupport.OperatingMode operatingMode;
    private final TreeDataModel dataModel;
    private final ClarkAppFrameViewConfig viewConfig;
    private final DebitCreditDisplayScope debitCreditScope;
    /**
     * When true and a data model is set, registerListeners also subscribes to LEPUsageManager,
     * whose events clear all caches.
     */
    private final boolean listensToLepUsage;

    private final List<Listener> listeners = new ArrayList<>();
    private final ChangeListener propertyChangeListener = new ChangeListener();
    private final ReferenceWrapperCache referenceWrapperCache = new ReferenceWrapperCache();


    /**
     * Keyed by position object ID; entries are created lazily by entryChildCount or
     * getChildDimNode and dropped by clearCaches, or singly for 1714 by
     * invalidateRetainedEarningsEntry.
     */
    private final Map<Long, NodeEntry> nodeEntries = new HashMap<>();
    /**
     * Memoizes the referenced transaction type for each reference position met while indexing; a
     * null result is stored too, so it is not looked up again.
     */
    private final Map<ReferencePositionTreeDataNode, TransactionTypeDimObject> referencedTransactionTypes = new HashMap<>();
    /**
     * Position model OIDs seen by countChildren; while listening, each has dataModelRefresher and
     * propertyChangeListener attached, and they are detached by clearCaches or
     * unregisterListeners.
     */
    private final Set<Long> registeredPositionModels = new HashSet<>();

    /**
     * Set only by registerListeners and unregisterListeners; it decides whether
     * registerPositionModel attaches listeners and whether clearCaches detaches them.
     */
    private boolean listening;
    /**
     * Replaced as a new instance on every rebuildFilter and set to null by clearCaches; NodeEntry
     * relies on ConsolidatableNodeFilter.equals to tell whether its cached filtered list still
     * fits.
     */
    private AccountAndPositionFilter accountFilter;


    /**
     * Watches the financial-view-config model and reacts only to events of action type 13 whose
     * node equals the config currently selected in the view config; caches are kept, only the
     * filter is rebuilt.
     */
    private final DataModelListener dataModelListener = new DataModelListener() {
        @Override
        public void dataModelChanged(DataModelEvent event) {
            assert event instanceof TreeDataModelEvent;
            if (event.getActionType() == 13 &&
                    Util.equals(((TreeDataModelEvent)event).getTreeDataNode(), viewConfig.getFinancialViewConfig())) {
                rebuildFilter();
                fireStructureChanged();
            }
        }
    };

    /**
     * Attached to the main data model and to every registered position model; any event drops all
     * caches, because any child list may have changed.
     */
    private final DataModelListener dataModelRefresher = event -> {
        clearCaches();
        rebuildFilter();
        fireStructureChanged();
    };

    private final LEPUsageManager.LEPUsageListener lepUsageListener = () -> {
        clearCaches();
        rebuildFilter();
        fireStructureChanged();
    };
    /**
     * Builds a cache with an explicit debit/credit scope and data model; with a null model
     * registerListeners attaches nothing.
     */
    static PositionDimNodeCache create(PositionMultiDimNodeSupport.OperatingMode operatingMode, DebitCreditDisplayScope debitCreditScope,
		ClarkAppFrameViewConfig viewConfig, TreeDataModel model,
		boolean listensToLepUsage) {
        return new PositionDimNodeCache(operatingMode, debitCreditScope, viewConfig, model, listensToLepUsage);
    }
    /**
     * Rejects both dimension-dependent modes, and uses DEBIT_AND_CREDIT and no data model, so
     * registerListeners only clears, rebuilds the filter and sets listening.
     */
    static PositionDimNodeCache createForMode(PositionMultiDimNodeSupport.OperatingMode operatingMode, ClarkAppFrameViewConfig viewConfig) {
        if (operatingMode.equals(PositionMultiDimNodeSupport.OperatingMode.DimensionConsolidatableAndColumnDependentAccounts) ||
                operatingMode.equals(PositionMultiDimNodeSupport.OperatingMode.DimensionConsolidatableDependentAccounts)) {
            throw new IllegalArgumentException("Illegal Operating mode: " + operatingMode);
        }
        return new PositionDimNodeCache(operatingMode, viewConfig, null);
    }

    private PositionDimNodeCache(PositionMultiDimNodeSupport.OperatingMode operatingMode, ClarkAppFrameViewConfig viewConfig, TreeDataModel model) {
        this(operatingMode, DebitCreditDisplayScope.DEBIT_AND_CREDIT, viewConfig, model, true);
    }

    /**
     * The filter is built here already, so counting and indexing work before registerListeners is
     * called.
     */
    private PositionDimNodeCache(PositionMultiDimNodeSupport.OperatingMode operatingMode, DebitCreditDisplayScope debitCreditScope,
                                  ClarkAppFrameViewConfig viewConfig, TreeDataModel model, boolean listensToLepUsage) {
        this.operatingMode = operatingMode;
        dataModel = model;
        this.viewConfig = viewConfig;
        this.debitCreditScope = debitCreditScope;
        this.listensToLepUsage = listensToLepUsage;
        rebuildFilter();
    }

    /**
     * Registering first makes a position model seen for the first time get its listeners attached,
     * if listening. Example: 3 visible sub-positions and 2 filtered accounts give 5.
     */
    int countChildren(PositionTreeDataNode node) {
        registerPositionModel(node.getPositionModelOID());
        return entryChildCount(node) + getAccountCount(node);
    }

    /**
     * Indexes below the sub-position count select sub-positions, the rest select accounts. With 3
     * sub-positions and 2 accounts, index 4 yields account index 4 - 3 = 1. Relies on a prior
     * countChildren with the same filter when the node has a NodeEntry list.
     */
    DimNode getDimNode(PositionTreeDataNode node, int index) {
        int entryCount = entryChildCount(node);
        if(index < entryCount) {
            return getChildDimNode(node, index);
        }
        else {
            return (DimNode) getAccounts2(node).get(index - entryCount);
        }
    }

    /**
     * Returns null for nodes not yet reached as a wrapper by getDimNode, and for nodes whose
     * lookup gave null.
     */
    TransactionTypeDimObject getReferencedTransactionType(ReferencePositionTreeDataNode node) {
        return referencedTransactionTypes.get(node);
    }

    void registerListeners() {
        // Clearing before listening empties registeredPositionModels, so every position model is
        // registered again, with listeners, on the next countChildren.
        clearCaches();
        if (dataModel != null) {
            DataModelAccess.addDataModelListener(dataModel, dataModelRefresher);
            DataModelAccess.addDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), dataModelListener);

            // Each of these view-config properties changes either the filter inputs or which
            // children appear; ChangeListener decides how much to refresh.
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("consolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("compareConsolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("valuationLevel", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("compareValuationLevel", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartner1", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("legalEntityPartner2", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("accountShowType", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("retainedEarningsPositionViewType", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalConsolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().addPropertyChangeListener("financialViewConfig", propertyChangeListener);

            if(listensToLepUsage) {
                LEPUsageManager.getInstance().addListener(lepUsageListener);
            }
        }

        // clearCaches set accountFilter to null, so it must be rebuilt here before any count.
        rebuildFilter();
        listening = true;
    }

    void unregisterListeners() {
        if (dataModel != null) {
            DataModelAccess.removeDataModelListener(dataModel, dataModelRefresher);
            DataModelAccess.removeDataModelListener(DataModelAccess.get(FinancialViewConfigDMG.class), dataModelListener);

            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("consolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("compareConsolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("valuationLevel", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("compareValuationLevel", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartner1", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("legalEntityPartner2", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("accountShowType", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("retainedEarningsPositionViewType", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalConsolidatable", propertyChangeListener);
            viewConfig.getPropertyChangeFacade().removePropertyChangeListener("financialViewConfig", propertyChangeListener);

            if(listensToLepUsage) {
                LEPUsageManager.getInstance().removeListener(lepUsageListener);
            }
        }

        // Unlike clearCaches, the OID set is kept here; registerListeners clears it before the
        // next use.
        for (long positionModelOID : registeredPositionModels) {
            DataModelAccess.removeDataModelListener(StatisticsUtil.getPositionModel(positionModelOID), dataModelRefresher);
            AccountManager.getInstance().removeListener(positionModelOID, propertyChangeListener);
        }

        listening = false;
    }

    /**
     * Listeners are held in insertion order and notified in that order; adding the same listener
     * twice makes it notified twice.
     */
    void addListener2(Listener listener) {
        listeners.add(listener);
    }

    void removeListener2(Listener listener) {
        listeners.remove(listener);
    }



    /**
     * The NodeEntry is built once per position and reused; the view type passed in counts only for
     * position 1714, and ChangeListener drops that entry when the type changes.
     */
    private int entryChildCount(PositionTreeDataNode node) {
        NodeEntry entry = nodeEntries.computeIfAbsent(node.getObjectID(),
			key -> new NodeEntry(node, referenceWrapperCache,
				viewConfig.getRetainedEarningsPositionViewType()));
        // For an entry with its own list, this count also fills the filtered list that
        // getChildDimNode later reads.
        if(entry.hasDimNodes()) {
            return entry.getFilteredCount(accountFilter);
        }
        // Without an entry list, sub-positions are counted unfiltered from the tree node.
        return node.getChildCount();
    }

    private int getAccountCount(PositionTreeDataNode node) {
        // the retained earnings position (1714) shows no accounts for view type 1
        if(node.getObjectID() == 1714L
                && viewConfig.getRetainedEarningsPositionViewType() == 1) {
            return 0;
        }

        return getAccounts2(node).size();
    }

    /**
     * Called for both counting and indexing, so a list that stays the same between the two calls
     * keeps indexes aligned.
     */
    private List getAccounts2(PositionTreeDataNode node) {
        return AccountManager.getInstance().getAccounts(node, accountFilter);
    }

    /**
     * Same lazy entry creation as entryChildCount, so the order of the two calls cannot create
     * differing entries.
     */
    private DimNode getChildDimNode(PositionTreeDataNode node, int index) {
        NodeEntry entry = nodeEntries.computeIfAbsent(node.getObjectID(),
			key -> new NodeEntry(node, referenceWrapperCache,
				viewConfig.getRetainedEarningsPositionViewType()));
        if(entry.hasDimNodes()) {
            DimNode dimNode = entry.getFilteredDimNode(accountFilter, index);
            // Reference wrappers are the only children whose transaction type is cached, and this
            // is done on first access.
            if(dimNode instanceof ReferencePositionWrapper) {
                cacheReferencedTransactionType(((ReferencePositionWrapper)dimNode).getWrappedPosition());
            }
            return dimNode;
        }
        else {
            return (DimNode)node.getChild(index);
        }
    }

    /**
     * Only the two dimension-dependent modes gather consolidatables; any other mode builds the
     * filter from an empty set.
     */
    private void rebuildFilter() {
        Set<IdentifiableView> consolidatables = new HashSet<>();

        // In the consolidatable-dependent mode, the first and second consolidatables of the view
        // config are added, each refreshed to its current element, and skipped when null.
        switch (operatingMode) {
            case DimensionConsolidatableDependentAccounts:
                IdentifiableView consolidatable1 = ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(
						viewConfig.getConsolidatable1());
                if (consolidatable1 != null) {
                    consolidatables.add(consolidatable1);
                }
                IdentifiableView consolidatable2 = ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(
						viewConfig.getConsolidatable2());
                if (consolidatable2 != null) {
                    consolidatables.add(consolidatable2);
                }
                break;
            // Each value column adds one consolidatable: its own dimension for NO_GRID, or the
            // view config's first or second consolidatable for FIRST_GRID and SECOND_GRID.
            // Duplicates collapse in the set.
            case DimensionConsolidatableAndColumnDependentAccounts:
                for(AbstractFinancialViewColumnConfig financialViewColumnConfig : ((FinancialViewConfigNode)viewConfig.getFinancialViewConfig()).getConfig().getColumnConfigs()) {
                    if (financialViewColumnConfig instanceof ValueFinancialViewColumnConfig) {
                        ValueFinancialViewColumnConfig valueFinancialViewColumnConfig = (ValueFinancialViewColumnConfig) financialViewColumnConfig;
                        switch (valueFinancialViewColumnConfig.getConsolidatableDimensionConfig().getDimensionGridType()) {
                            case NO_GRID:
                                consolidatables.add(valueFinancialViewColumnConfig.getConsolidatableDimensionConfig().getDimensionIdentifiableView());
                                break;
                            case FIRST_GRID:
                                consolidatables.add(ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(
								viewConfig.getConsolidatable1()));
                                break;
                            case SECOND_GRID:
                                consolidatables.add(ConsolidatableElementClientUtil.getUpToDateConsolidatableElement(
								viewConfig.getConsolidatable2()));
                                break;
                        }
                    }
                }
                break;
        }

        // A new instance is made on every call; equal settings still compare equal, so NodeEntry
        // keeps its filtered list.
        accountFilter = new ConsolidatableNodeFilter(consolidatables.iterator(), operatingMode,
                                                     debitCreditScope, viewConfig.getAccountShowType());
    }

    private void clearCaches() {
        // get rid of data model listeners for all position models the root is watching
        if (listening) {
            // Listeners are detached only if they were attached; registerPositionModel attaches
            // them only while listening.
            for (long positionModelOID : registeredPositionModels) {
                DataModelAccess.removeDataModelListener(StatisticsUtil.getPositionModel(positionModelOID), dataModelRefresher);
                AccountManager.getInstance().removeListener(positionModelOID, propertyChangeListener);
            }
        }

        // referenceWrapperCache is left as is, so wrapper identity survives a cache clear and the
        // wrappers are refreshed through replace when entries are rebuilt.
        nodeEntries.clear();
        referencedTransactionTypes.clear();
        registeredPositionModels.clear();
        // Every caller rebuilds the filter right after this; until then NodeEntry treats null as
        // showing every child.
        accountFilter = null;
    }

    /**
     * Only the entry for 1714 depends on the view type, so only it is dropped; the next count
     * rebuilds it with the new type.
     */
    private void invalidateRetainedEarningsEntry() {
        nodeEntries.remove(1714L);
    }

    private void cacheReferencedTransactionType(ReferencePositionTreeDataNode linkNode) {
        // containsKey instead of a null check keeps null results from being looked up again.
        if(referencedTransactionTypes.containsKey(linkNode)) {
            return;
        }
        TransactionTypeDimObject tto = ReferenceCalculationUtilities.getReferencedTransactionType(linkNode);
        referencedTransactionTypes.put(linkNode, tto);
    }

    private void registerPositionModel(long oid) {
        // Set.add returns false for an OID already present, so listeners are attached at most once
        // per OID while listening.
        if(registeredPositionModels.add(oid) && listening) {
            DataModelAccess.addDataModelListener(StatisticsUtil.getPositionModel(oid), dataModelRefresher);
            AccountManager.getInstance().addListener(oid, propertyChangeListener);
        }
    }

    /**
     * Iterates the live list, so a listener that adds or removes listeners during the callback can
     * cause a ConcurrentModificationException.
     */
    private void fireStructureChanged() {
        for (Listener listener : listeners) {
            listener.structureChanged();
        }
    }

    private void fireDataChanged() {
        for (Listener listener : listeners) {
            listener.dataChanged();
        }
    }


    /**
     * Shared by view-config properties and AccountManager, so one instance can be removed from
     * both.
     */
    private class ChangeListener implements PropertyChangeListener, AccountManager.Listener {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // the cached children of the retained earnings position depend on the view type
            if(evt.getPropertyName().equals("retainedEarningsPositionViewType")) {
                invalidateRetainedEarningsEntry();
            }
            rebuildFilter();
            // A change of "financialViewConfig" rebuilds the filter but fires no structureChanged
            // here; all other watched properties fire it.
            if (!evt.getPropertyName().equals("financialViewConfig")) {
                fireStructureChanged();
            }
        }

        /**
         * Account values changed but not the tree shape, so caches stay and only dataChanged is
         * sent.
         */
        @Override
        public void accountDataChanged(AccountTreeDataNode account) {
            fireDataChanged();
        }

        /**
         * The given OIDs are ignored; every cache is cleared whatever models changed.
         */
        @Override
        public void accountStructureChanged(long[] positionModelOIDs) {
            clearCaches();
            rebuildFilter();
            fireStructureChanged();
        }
    }

    /**
     * Stores the rewritten child list of one position plus the filtered copy for the last filter
     * used; dimNodes is null when the node's own children can be shown as they are.
     */
    private static class NodeEntry {
        private final List<IdentifiableViewDimNode> dimNodes;
        private final List<IdentifiableViewDimNode> filteredDimNodes = new ArrayList<>();
        /**
         * The filter that filteredDimNodes was built for; null until the first count with a
         * non-null filter.
         */
        private AccountAndPositionFilter lastFilter;

        /**
         * Children are rewritten when the node is 1714, or when a child is a reference or ledger
         * position; only then is a list kept, so that the filter can apply to those children.
         */
        NodeEntry(PositionTreeDataNode node, ReferenceWrapperCache referenceWrapperCache,
			byte retainedEarningsPositionViewType) {
            List<IdentifiableViewDimNode> dimNodes = new ArrayList<>(node.getChildCount());
            boolean changed = false;
            for (int i = 0; i < node.getChildCount(); i++) {
                PositionTreeDataNode child = (PositionTreeDataNode) node.getChild(i);
                // retained earnings position
                if(node.getObjectID() == 1714L) {
                    // Every child of 1714 goes through isIncluded, so the view type alone decides
                    // which ones stay.
                    changed = true;
                    if(isIncluded(child, retainedEarningsPositionViewType)) {
                        dimNodes.add(child);
                    }
                }
                else if (child instanceof ReferencePositionTreeDataNode) {
                    // A reference expands into one wrapper per value holder: two value holders
                    // give two children, none give none.
                    ReferencePositionTreeDataNode referenceNode = (ReferencePositionTreeDataNode)child;
                    List<TreeDataNode> valueHolders = ReferenceCalculationUtilities.getValueHolders(referenceNode);
                    changed = true;
                    for(TreeDataNode valueHolder : valueHolders) {
                        // Wrappers come from the shared cache, so the same reference and value
                        // holder yield the same wrapper object across rebuilds.
                        dimNodes.add(referenceWrapperCache.getOrCreateWrapper(referenceNode, valueHolder));
                    }
                }
                else if(child instanceof LedgerPositionTreeDataNode) {
                    // Ledger children force a kept list, because the filter decides their
                    // debit/credit visibility.
                    changed = true;
                    dimNodes.add(child);
                }
                else {
                    dimNodes.add(child);
                }
            }
            // When no child needed rewriting, the built list is dropped and callers use the tree
            // node directly.
            if(changed) {
                this.dimNodes = dimNodes;
            }
            else {
                this.dimNodes = null;
            }
        }

        /**
         * Type 1 keeps only calculated positions that are formulas, type 2 keeps all the others,
         * type 3 keeps all; any other value throws.
         */
        private boolean isIncluded(PositionTreeDataNode child, byte retainedEarningsPositionViewType) {
            switch(retainedEarningsPositionViewType) {
                case 1:
                    return child instanceof CalculatedPositionTreeDataNode
                            && ((CalculatedPositionTreeDataNode) child).isFormula();
                case 2:
                    return !(child instanceof CalculatedPositionTreeDataNode
                            && ((CalculatedPositionTreeDataNode) child).isFormula());
                case 3:
                    return true;
                default:
                    throw new IllegalArgumentException("Unknown retainedEarningsPositionViewType: " +
                                                               retainedEarningsPositionViewType);
            }
        }

        private boolean hasDimNodes() {
            return dimNodes != null;
        }

        /**
         * A null filter counts the full list. Otherwise the filtered list is rebuilt only when the
         * filter differs from the last one.
         */
        private int getFilteredCount(AccountAndPositionFilter filter) {
            if(filter == null) {
                return dimNodes.size();
            }
            if(lastFilter == null || !lastFilter.equals(filter)) {
                lastFilter = filter;
                filteredDimNodes.clear();
                for (IdentifiableViewDimNode dimNode : dimNodes) {
                    if(filter.validate(dimNode.getIdentifiableView())) {
                        filteredDimNodes.add(dimNode);
                    }
                }
                return filteredDimNodes.size();
            }

            return filteredDimNodes.size();
        }

        /**
         * Must follow getFilteredCount with an equal filter; a differing or missing last filter
         * throws instead of returning a stale child.
         */
        private DimNode getFilteredDimNode(AccountAndPositionFilter filter, int index) {
            if(filter == null) {
                return dimNodes.get(index);
            }
            if(lastFilter == null || !lastFilter.equals(filter)) {
                throw new RuntimeException("IllegalFilter: " + filter + ", mine is: " + lastFilter);
            }
            return filteredDimNodes.get(index);
        }
    }

    /**
     * Keeps one wrapper per reference position and value holder pair, found by equals and hashCode
     * of both keys, and is never emptied.
     */
    private static class ReferenceWrapperCache {
        Map<ReferencePositionTreeDataNode, Map<TreeDataNode, ReferencePositionWrapper>> wrappers = new HashMap<>();

        private ReferencePositionWrapper getOrCreateWrapper(ReferencePositionTreeDataNode linkPosition, TreeDataNode valueHolder) {
            ReferencePositionWrapper wrapper;
            if(wrappers.containsKey(linkPosition) && wrappers.get(linkPosition).containsKey(valueHolder)) {
                wrapper = wrappers.get(linkPosition).get(valueHolder);
                // The found wrapper is refreshed with the objects passed in, which may be new
                // instances equal to the stored keys.
                wrapper.replace(linkPosition, valueHolder);
            }
            else {
                Map<TreeDataNode, ReferencePositionWrapper> innerMap = wrappers.computeIfAbsent(linkPosition, key -> new HashMap<>());
                wrapper = new ReferencePositionWrapper(linkPosition, valueHolder);
                innerMap.put(valueHolder, wrapper);
            }
            return wrapper;
        }
    }

    /**
     * Decides child visibility: ledger positions by debit/credit scope, accounts by operating
     * mode, show type and scope, and any other node is always shown.
     */
    private static class ConsolidatableNodeFilter extends ConsolidatableFilter {
        private final PositionMultiDimNodeSupport.OperatingMode operatingMode;
        private final byte accountShowType;
        private final DebitCreditDisplayScope debitCreditScope;

        ConsolidatableNodeFilter(Iterator<IdentifiableView> consolidatableIterator,
                                 PositionMultiDimNodeSupport.OperatingMode operatingMode, DebitCreditDisplayScope debitCreditScope, byte accountShowType) {
            super(consolidatableIterator);
            this.operatingMode = operatingMode;
            this.accountShowType = accountShowType;
            this.debitCreditScope = debitCreditScope;
        }

        /**
         * Accounts in the two dimension-dependent modes use accountShowType: 1 and 4 check only
         * debit/credit, 2 and 5 also need the base consolidatable check, 3 hides all accounts, and
         * other values throw.
         */
        @Override
        public boolean validate(IdentifiableView node) {
            if (node instanceof LedgerPositionTreeDataNode) {
                return isLedgerVisible((LedgerPositionTreeDataNode) node);
            } else if (node instanceof AccountTreeDataNode) {

                AccountTreeDataNode accountNode = (AccountTreeDataNode) node;
                switch (operatingMode) {
                    case NoAccounts:
                        return false;
                    case AllAccounts:
                        return isVisibleForDebitCredit(accountNode);
                    case DimensionConsolidatableDependentAccounts:
                    case DimensionConsolidatableAndColumnDependentAccounts:
                        switch (accountShowType) {
                            case 1:
                            case 4:
                                return isVisibleForDebitCredit(accountNode);
                            case 2:
                            case 5:
                                return super.validate(accountNode) && isVisibleForDebitCredit(accountNode);
                            case 3:
                                return false;
                            default:
                                throw new IllegalArgumentException("Unknown AccountShowType: " + accountShowType);
                        }
                    default:
                        // All four operating modes are handled above, so this is reached only if a
                        // new mode is added.
                        throw new IllegalStateException("snh: unreachable code");
                } 
                
            }
            // Nodes that are neither ledger positions nor accounts pass unconditionally.
            return true;
        }

        /**
         * Equality covers the base filter state and the three fields here; NodeEntry relies on it
         * to reuse filtered lists across freshly built filters.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            if (!super.equals(o)) return false;

            ConsolidatableNodeFilter that = (ConsolidatableNodeFilter) o;

            if (accountShowType != that.accountShowType) return false;
            if (debitCreditScope != that.debitCreditScope) return false;
            return operatingMode == that.operatingMode;
        }

        /**
         * Hashes the same fields equals compares, keeping the two consistent.
         */
        @Override
        public int hashCode() {
            int result = super.hashCode();
            result = 31 * result + (operatingMode != null ? operatingMode.hashCode() : 0);
            result = 31 * result + (int) accountShowType;
            result = 31 * result + (debitCreditScope != null ? debitCreditScope.hashCode() : 0);
            return result;
        }

        /**
         * Example: with scope CREDIT, an account that is a debit value holder is hidden and a
         * credit one is shown.
         */
        private boolean isVisibleForDebitCredit(AccountTreeDataNode accountTreeDataNode) {
            if (debitCreditScope == DebitCreditDisplayScope.DEBIT_AND_CREDIT) {
                return true;
            }

            boolean isDebit = accountTreeDataNode.isDebitValueHolder();
            return isDebit && debitCreditScope == DebitCreditDisplayScope.DEBIT ||
                    !isDebit && debitCreditScope == DebitCreditDisplayScope.CREDIT;
        }


        private boolean isLedgerVisible(LedgerPositionTreeDataNode ledgerPositionTreeDataNode) {
            if (debitCreditScope == DebitCreditDisplayScope.DEBIT_AND_CREDIT) {
                return true;
            }

            // The parent is read only to apply the short-circuit for ledgers nested under
            // non-folder ledgers.
            TreeDataNode parent = ledgerPositionTreeDataNode.getParent();

            // short-circuit for folders
            if (ledgerPositionTreeDataNode.isFolder() // is a folder
                || // or
                    // parent is a ledger position tree data node that is not a folder
                 ((parent instanceof LedgerPositionTreeDataNode)
                  && !((LedgerPositionTreeDataNode) parent).isFolder())) {
                return true;
            }

            // test with debit / credit values
            if (ledgerPositionTreeDataNode.getDebitCreditType() == DebitCreditType.DEBIT) {
                // With scope DEBIT, a DEBIT ledger is shown and a CREDIT ledger hidden, and the
                // reverse with scope CREDIT.
                return debitCreditScope == DebitCreditDisplayScope.DEBIT;
            } else if (ledgerPositionTreeDataNode.getDebitCreditType() == DebitCreditType.CREDIT) {
                return debitCreditScope == DebitCreditDisplayScope.CREDIT;
            } else {
                // Ledgers with any other debit/credit type are hidden whenever one side only is
                // shown.
                return false;
            }
        }
    }

    /**
     * Receives structureChanged after cache or filter changes, and dataChanged when only account
     * values changed.
     */
    public interface Listener {
        void structureChanged();

        void dataChanged();
    }
}
