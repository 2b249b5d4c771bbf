/*
 * Turns the dimension coordinates of a statistic cell into comment keys and answers two questions
 * about that cell. To find which comments exist, it builds red keys and looks them up in the
 * comment data model. To find whether any commented period overlaps the cell, it builds gray keys
 * and looks them up in two application caches of commented periods. Those caches are filled
 * through addMasterComment and addComparativeComment and emptied by reloadComments, which also
 * notifies the status listeners and queues a CommentSupportWorker on a single background thread.
 * registerListeners starts this cycle with a first reload and then attaches listeners that reload
 * on certain model or account events; unregisterListeners detaches them.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.MapMapDataModel;
import com.calnolio.summa.client.misc.AccountManager;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.Constants;
import com.calnolio.summa.shared.communication.datamodel.CommentDataModelGenerator;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.comment.ComparativeCommentContainer;
import com.calnolio.summa.shared.container.comment.ComparisonType;
import com.calnolio.summa.shared.container.comment.gray.ComparativeCommentKeyForGray;
import com.calnolio.summa.shared.container.comment.gray.ComparativeCommentedPeriodsWrapper;
import com.calnolio.summa.shared.container.comment.gray.MasterCommentKeyForGray;
import com.calnolio.summa.shared.container.comment.gray.MasterCommentedPeriodsWrapper;
import com.calnolio.summa.shared.container.comment.red.CommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.DifferenceCommentKeyForRed;
import com.calnolio.summa.shared.container.comment.red.MasterCommentKeyForRed;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.GetTypeDimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ln.application.Application;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.application.cache.MapBasedCacheContent;

/**
 * Helper for comment-related tasks on a statistic. It builds the keys identifying a statistic cell and retrieves the existing comments for it.
 * Moreover, this class provides a listener mechanism that fires when the comment status changes.
 */
public class CommentSupport {

    /**
     * Callback reached through fireCommentStatusChanged, both directly and from reloadComments and
     * updateStatus; it carries no data, so a listener has to ask hasComments or getComments again
     * to learn the new state.
     */
    interface CommentStatusListener {
        void commentStatusChanged();
    }

    /**
     * Returns the transaction type out of the provided DimObjects. A plain TransactionTypeDimObject is resolved by means of the get type.
     *
     * @param dimObjects
     *            contains the transaction type and the get type
     * @return the found transaction type
     */
    public static TransactionTypeTreeDataNode getTransactionTypeFor(final DimObjects dimObjects) {
        // A null argument is reported as a NullPointerException with a message instead of failing
        // at the first dereference further down.
        if (dimObjects == null) {
            throw new NullPointerException("Should not happen: the given dimObject is null");
        }

        // The TransactionTypes slot must be filled; an empty slot is reported the same way as a
        // null argument.
        final DimObject tt = dimObjects.getObject(SummaKeys.Constants.Dimension.TransactionTypes);
        if (tt == null) {
            throw new NullPointerException("Should not happen: there is no configured DimObject instance for the 'TransactionTypes'");
        }
        // The get type is read before the kind of tt is checked, so every call needs a
        // GetTypeDimObject in the GetTypes slot, even when tt is already a tree data node; a
        // missing entry fails here with a NullPointerException and another DimObject kind with a
        // ClassCastException.
        final GetTypeDimObject getTypeDimObject = (GetTypeDimObject) dimObjects.getObject(SummaKeys.Constants.Dimension.GetTypes);
        final byte getType = getTypeDimObject.getGetType();
        // A tree data node is returned unchanged; only a plain TransactionTypeDimObject needs the
        // get type to choose a concrete transaction type from TransactionTypeHandler.
        if (tt instanceof TransactionTypeTreeDataNode) {
            return (TransactionTypeTreeDataNode) tt;
        } else if (tt instanceof TransactionTypeDimObject) {
            // Only two get types are mapped: 23 yields the transaction type with id 1513 and 25
            // the one with id 1514; any other value, for example 24, ends in an
            // IllegalStateException.
            if (getType == 23) {
                return TransactionTypeHandler.getInstance().getTransactionType(1513L);
            } else if (getType == 25) {
                return TransactionTypeHandler.getInstance().getTransactionType(1514L);
            } else {
                throw new IllegalStateException("unexpected getType " + getType);
            }
        } else {
            // Any other DimObject kind in the TransactionTypes slot is rejected, and the message
            // names its class.
            throw new IllegalStateException("unexpected DimObject type " + tt.getClass()
                    + ". Expected was TransactionTypeTreeDataNode or TransactionTypeDimObject");
        }
    }

    /**
     * Builds the gray key for the master side of a cell: one object id per dimension, read from
     * the master DimObjects of the wrapper. Every slot read here is cast to
     * IdentifiableViewDimNode, so a missing slot fails with a NullPointerException and another
     * kind fails with a ClassCastException. The Periods dimension is not part of this key, so all
     * periods of a cell share one key and are told apart only by the commented periods stored
     * under it.
     */
    static MasterCommentKeyForGray buildMasterCommentKey(final DimObjectsWrapper dimObjectsWrapper) {
        final DimObjects masterDimObjects = dimObjectsWrapper.getMasterDimObjects();
        MasterCommentKeyForGray masterCommentKeyForGray;
        masterCommentKeyForGray = new MasterCommentKeyForGray();
        // Without a reference parent the key stores 0 instead of an object id.
        masterCommentKeyForGray
                .setReferenceParentTreeDataNodeOID(dimObjectsWrapper.getReferenceParent() == null ? 0 : dimObjectsWrapper.getReferenceParent()
                        .getObjectID());

        // Consolidatables, time level, value holder, valuation level and legal entity partner are
        // read through getIdentifiableView and keep only the object id.
        final IdentifiableViewDimNode consolidatableHierarchyDimension = (IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.Consolidatables);

        IdentifiableView consolidatableHierarchyTreeDataNode;
        consolidatableHierarchyTreeDataNode = consolidatableHierarchyDimension.getIdentifiableView();

        masterCommentKeyForGray.setConsolidatableHierarchyTreeDataNodeOID(consolidatableHierarchyTreeDataNode.getObjectID());

        final IdentifiableViewDimNode displayCurrencyDimension = (IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.DisplayCurrencies);
        DisplayCurrencyTreeDataNode displayCurrencyTreeDataNode;
        // The two currency views are also cast to their tree data node types, so those slots must
        // hold currency nodes or the cast throws.
        displayCurrencyTreeDataNode = (DisplayCurrencyTreeDataNode) displayCurrencyDimension.getIdentifiableView();

        masterCommentKeyForGray.setDisplayCurrencyTreeDataNodeOID(displayCurrencyTreeDataNode.getObjectID());

        final IdentifiableViewDimNode transactionCurrencyDimension = (IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.TransactionCurrencies);
        TransactionCurrencyTreeDataNode transactionCurrencyTreeDataNode;
        transactionCurrencyTreeDataNode = (TransactionCurrencyTreeDataNode) transactionCurrencyDimension.getIdentifiableView();

        masterCommentKeyForGray.setTransactionCurrencyTreeDataNodeOID(transactionCurrencyTreeDataNode.getObjectID());

        // The transaction type goes through getTransactionTypeFor, so the GetTypes rules of that
        // method apply to the master DimObjects.
        masterCommentKeyForGray.setTransactionTypeTreeDataNodeOID(getTransactionTypeFor(masterDimObjects).getObjectID());

        final IdentifiableViewDimNode timeLevelTypeDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.TimeLevels);
        IdentifiableView timeLevelTypeTreeDataNode;
        timeLevelTypeTreeDataNode = timeLevelTypeDimension.getIdentifiableView();

        masterCommentKeyForGray.setTimeLevelTreeDataNodeOID(timeLevelTypeTreeDataNode.getObjectID());

        final IdentifiableViewDimNode valueHolderDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders);
        IdentifiableView valueHolderTreeDataNode;
        valueHolderTreeDataNode = valueHolderDimension.getIdentifiableView();

        masterCommentKeyForGray.setValueHolderTreeDataNodeOID(valueHolderTreeDataNode.getObjectID());

        final IdentifiableViewDimNode valuationLevelDimension = (IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.ValuationLevels);
        IdentifiableView valuationLevelTreeDataNode;
        valuationLevelTreeDataNode = valuationLevelDimension.getIdentifiableView();

        masterCommentKeyForGray.setValuationLevelTreeDataNodeOID(valuationLevelTreeDataNode.getObjectID());

        final IdentifiableViewDimNode legalEntityPartnerDimension = (IdentifiableViewDimNode) masterDimObjects
                .getObject(SummaKeys.Constants.Dimension.LegalEntityPartner);
        IdentifiableView legalEntityPartnerValueProviderTreeDataNode;
        legalEntityPartnerValueProviderTreeDataNode = legalEntityPartnerDimension.getIdentifiableView();

        masterCommentKeyForGray.setLegalEntityPartnerTreeDataNodeOID(legalEntityPartnerValueProviderTreeDataNode.getObjectID());

        return masterCommentKeyForGray;

    }

    /**
     * Builds the gray key for a comparison by nesting the full master key from
     * buildMasterCommentKey and adding the comparison type plus the same dimension ids read from
     * the comparative DimObjects. Both sides must be complete. hasComments calls this only when
     * existsComparativeDimObjects is true, so the comparative DimObjects are present there.
     */
    static ComparativeCommentKeyForGray buildComparativeCommentKey(final DimObjectsWrapper dimObjectsWrapper, final ComparisonType comparisonType) {
        final DimObjects comparativeDimObjects = dimObjectsWrapper.getComparativeDimObjects();
        ComparativeCommentKeyForGray comparativeCommentKeyForGray;

        comparativeCommentKeyForGray = new ComparativeCommentKeyForGray();
        // The master part is built anew for each call, so this key always reflects the current
        // master coordinates of the wrapper.
        comparativeCommentKeyForGray.setMasterCommentKeyForGray(buildMasterCommentKey(dimObjectsWrapper));

        comparativeCommentKeyForGray.setComparisonType(comparisonType);

        final IdentifiableViewDimNode consolidatableHierarchyDimension = (IdentifiableViewDimNode) comparativeDimObjects
                .getObject(SummaKeys.Constants.Dimension.Consolidatables);
        IdentifiableView consolidatableHierarchyTreeDataNode;
        consolidatableHierarchyTreeDataNode = consolidatableHierarchyDimension.getIdentifiableView();

        comparativeCommentKeyForGray.setComparativeConsolidatableHierarchyTreeDataNodeOID(consolidatableHierarchyTreeDataNode.getObjectID());

        // The comparative currencies are fetched through DimObjects.getDimObject and cast straight
        // to their tree data node types.
        final DisplayCurrencyTreeDataNode displayCurrencyDimension = (DisplayCurrencyTreeDataNode) DimObjects.getDimObject(comparativeDimObjects,
                SummaKeys.Constants.Dimension.DisplayCurrencies);

        comparativeCommentKeyForGray.setComparativeDisplayCurrencyTreeDataNodeOID(displayCurrencyDimension.getObjectID());

        final TransactionCurrencyTreeDataNode transactionCurrencyDimension = (TransactionCurrencyTreeDataNode) DimObjects.getDimObject(
                comparativeDimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies);

        comparativeCommentKeyForGray.setComparativeTransactionCurrencyTreeDataNodeOID(transactionCurrencyDimension.getObjectID());

        // The comparative transaction type follows the same GetTypes rules as the master one.
        comparativeCommentKeyForGray.setComparativeTransactionTypeTreeDataNodeOID(getTransactionTypeFor(comparativeDimObjects).getObjectID());

        final IdentifiableViewDimNode timeLevelTypeDimension = (IdentifiableViewDimNode) comparativeDimObjects
                .getObject(SummaKeys.Constants.Dimension.TimeLevels);
        IdentifiableView timeLevelTypeTreeDataNode;
        timeLevelTypeTreeDataNode = timeLevelTypeDimension.getIdentifiableView();

        comparativeCommentKeyForGray.setComparativeTimeLevelTreeDataNodeOID(timeLevelTypeTreeDataNode.getObjectID());

        final IdentifiableViewDimNode valueHolderDimension = (IdentifiableViewDimNode) comparativeDimObjects.getObject(SummaKeys.Constants.Dimension.ValueHolders);
        IdentifiableView valueHolderTreeDataNode;
        valueHolderTreeDataNode = valueHolderDimension.getIdentifiableView();

        comparativeCommentKeyForGray.setComparativeValueHolderTreeDataNodeOID(valueHolderTreeDataNode.getObjectID());

        final IdentifiableViewDimNode valuationLevelDimension = (IdentifiableViewDimNode) comparativeDimObjects
                .getObject(SummaKeys.Constants.Dimension.ValuationLevels);
        IdentifiableView valuationLevelTreeDataNode;
        valuationLevelTreeDataNode = valuationLevelDimension.getIdentifiableView();

        comparativeCommentKeyForGray.setComparativeValuationLevelTreeDataNodeOID(valuationLevelTreeDataNode.getObjectID());

        final IdentifiableViewDimNode legalEntityPartnerDimension = (IdentifiableViewDimNode) comparativeDimObjects
                .getObject(SummaKeys.Constants.Dimension.LegalEntityPartner);
        IdentifiableView legalEntityPartnerTreeDataNode;
        legalEntityPartnerTreeDataNode = legalEntityPartnerDimension.getIdentifiableView();

        comparativeCommentKeyForGray.setComparativeLegalEntityPartnerTreeDataNodeOID(legalEntityPartnerTreeDataNode.getObjectID());

        return comparativeCommentKeyForGray;
    }

    /** Application cache storage for the commented periods of master gray keys */
    @SuppressWarnings("serial")
    private static class MasterCommentCache<K, V> implements CacheOwner<MapBasedCacheContent<K, V>> {
        /**
         * The id is static and built from this class, so every instance of this cache reports the
         * same id.
         */
        private static final CacheID cacheId = new CacheID(MasterCommentCache.class);

        @SuppressWarnings("unchecked")
        public MasterCommentCache() {
            // Content is registered under the id only when getCacheContent finds none, so
            // constructing the cache again does not add a second content.
            if (getCacheContent() == null) {
                MapBasedCacheContent<K, V> cache = new MapBasedCacheContent<>(MapBasedCacheContent.Type.CONCURRENT);
                Application.getApplicationCache().addCacheContent(cacheId, cache);
            }
        }

        /**
         * Returns null for a key that has no commented periods stored; hasOverlappingMaster and
         * hasOverlappingComparative treat that as uncommented.
         */
        public V get(K key) {
            return getCacheContent().get(key);
        }

        public void put(K key, V value) {
            getCacheContent().put(key, value);
        }

        /**
         * Empties the whole content in one step; reloadComments relies on this before the worker
         * is queued.
         */
        public void clear() {
            getCacheContent().clear();
        }

        @Override
        public CacheID getCacheID() {
            return cacheId;
        }
    }

    /** Application cache storage for the commented periods of comparative gray keys */
    @SuppressWarnings("serial")
    private static class ComparativeCommentCache<K, V> implements CacheOwner<MapBasedCacheContent<K, V>> {
        /**
         * Same pattern as MasterCommentCache, but with its own class-based id, so comparative keys
         * live apart from master keys.
         */
        private static final CacheID cacheId = new CacheID(ComparativeCommentCache.class);

        @SuppressWarnings("unchecked")
        public ComparativeCommentCache() {
            // As with the master cache, content is registered only when none is found under this
            // id.
            if (getCacheContent() == null) {
                MapBasedCacheContent<K, V> cache = new MapBasedCacheContent<>(MapBasedCacheContent.Type.CONCURRENT);
                Application.getApplicationCache().addCacheContent(cacheId, cache);
            }
        }

        public V get(K key) {
            return getCacheContent().get(key);
        }

        public void put(K key, V value) {
            getCacheContent().put(key, value);
        }

        public void clear() {
            getCacheContent().clear();
        }

        @Override
        public CacheID getCacheID() {
            return cacheId;
        }
    }

    /**
     * Status listeners in the order they were added; as a plain ArrayList it keeps duplicates, so
     * a listener added twice is notified twice.
     */
    private final List<CommentStatusListener> listeners = new ArrayList<CommentStatusListener>();
    /**
     * Each reloadComments call submits to this single-thread executor, so the workers of this
     * instance never run in parallel.
     */
    private final ExecutorService executor = newWorkerExecutor();
    /**
     * Kept for getLedgerOid and for reading the surrounding ledger ids in registerListeners and
     * unregisterListeners.
     */
    private final long ledgerOid;
    /**
     * Computed once in the constructor; it decides whether the position models of surrounding
     * ledgers are watched.
     */
    private final boolean isLedger;
    private final UIContext uiContext;

    // commented periods per gray comment key
    private final MasterCommentCache<MasterCommentKeyForGray, MasterCommentedPeriodsWrapper> masterCommentCache;
    /**
     * Together with masterCommentCache, this is the only source hasComments consults.
     */
    private final ComparativeCommentCache<ComparativeCommentKeyForGray, ComparativeCommentedPeriodsWrapper> comparativeCommentCache;

    // reloads the comments on any change of the comment data
    private final DataModelListener commentDataListener = event -> reloadComments();

    /**
     * Reloads only for events whose action type is 0; other action types leave the caches as they
     * are. One instance serves the surrounding ledger position models, the organisation element
     * model and the legal entity partner model.
     */
    private final DataModelListener dataModelRefreshListener = event -> {
        if (event.getActionType() == 0) {
            reloadComments();
        }
    };

    /**
     * Only structure changes, which report the removed node ids, trigger a reload; a change to one
     * account's data is ignored.
     */
    private final AccountManager.Listener accountListener = new AccountManager.Listener() {
        @Override
        public void accountDataChanged(AccountTreeDataNode account) {
            // don't care
        }

        @Override
        public void accountStructureChanged(long[] removedNodes) {
            reloadComments();
        }
    };

    /**
     * Construction attaches no listener and starts no reload; registerListeners must be called
     * before the caches receive any periods.
     */
    public CommentSupport(final long ledgerOid, final UIContext uiContext) {
        super();
        this.masterCommentCache = new MasterCommentCache<>();
        this.comparativeCommentCache = new ComparativeCommentCache<>();
        this.ledgerOid = ledgerOid;
        // StatisticsUtil decides once here whether the ledger id counts as a ledger; the answer is
        // not re-read later.
        isLedger = StatisticsUtil.isLedger(ledgerOid);
        this.uiContext = uiContext;
    }

    /**
     * Single worker thread that ends when idle, so no thread is kept per instance between reloads.
     */
    private static ExecutorService newWorkerExecutor() {
        // One core thread, one maximum thread, 60 seconds keep-alive and an unbounded
        // LinkedBlockingQueue, so no submission is rejected for capacity and queued workers run
        // one after another in submission order. For example, three reloads in quick succession
        // queue three workers, and the second starts only when the first ends. The daemon flag
        // keeps the thread from holding the JVM open.
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), runnable -> {
            final Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        });
        // Lets even the single core thread end after 60 idle seconds; the next submit creates a
        // fresh thread.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    /**
     * Unlike the gray keys, the red keys carry the full tree data nodes and the month range of the
     * period, so they address one exact cell. The result comes from the comment data model, newest
     * first, or is the immutable Collections.emptyList, which callers must not modify.
     */
    List<CommentContainer> getComments(final DimObjectsWrapper dimObjectsWrapper) {
        CommentKeyForRed commentKeyForRed;
        // Equal row and column dimensions are a precondition for both red key variants; otherwise
        // the cell is treated as uncommented.
        if (!dimObjectsWrapper.areRowAndColumnDimensionsEqual()) {
            // row and column dimensions differ, so no comment applies
            return Collections.emptyList();
        } else if (dimObjectsWrapper.existsComparativeDimObjects()) {
            // comparative dimensions exist: use the difference key of master and comparative dimensions
            commentKeyForRed = buildDifferenceKey(dimObjectsWrapper, dimObjectsWrapper.getComparativeDimObjects(), dimObjectsWrapper.getComparisonType());
        } else {
            // there exists no comparative dimensions. Therefore, no comparing takes place at all
            commentKeyForRed = buildMasterRedKey(dimObjectsWrapper);
        }
        // Both branches hand a CommentKeyForRed to the same lookup, so the key variant alone
        // selects master or difference comments.
        return loadComments(commentKeyForRed);
    }

    /**
     * Answers from the gray caches only and never from the comment data model. It therefore
     * returns false for every cell while the caches are empty, as right after reloadComments
     * clears them.
     */
    boolean hasComments(DimObjectsWrapper dimObjectsWrapper) {
        if (!dimObjectsWrapper.areRowAndColumnDimensionsEqual()) {
            // row and column dimensions differ, so no comment applies
            return false;
        }

        if (dimObjectsWrapper.existsComparativeDimObjects()) {
            // The lookup key combines the master ids, the comparative ids and the comparison type
            // of the wrapper.
            ComparativeCommentKeyForGray key = buildComparativeCommentKey(dimObjectsWrapper, dimObjectsWrapper.getComparisonType());
            ComparativeCommentedPeriodsWrapper wrapper = comparativeCommentCache.get(key);
            return hasOverlappingComparative(wrapper, dimObjectsWrapper);
        } else {
            // Without comparative dimensions only the master key and the master period decide.
            MasterCommentKeyForGray key = buildMasterCommentKey(dimObjectsWrapper);
            MasterCommentedPeriodsWrapper wrapper = masterCommentCache.get(key);
            return hasOverlappingMaster(wrapper, dimObjectsWrapper);
        }
    }

    /**
     * No check for duplicates is made, matching the plain list behind it.
     */
    void addStatusListener(CommentStatusListener listener) {
        listeners.add(listener);
    }

    /**
     * List.remove(Object) removes only the first equal occurrence and does nothing when the
     * listener is absent.
     */
    void removeStatusListener(CommentStatusListener listener) {
        listeners.remove(listener);
    }

    /**
     * Reloads first and attaches afterwards, so the initial state is loaded even if no event ever
     * arrives. It must be balanced by unregisterListeners, or the listeners stay attached to the
     * models and the account manager and keep calling reloadComments on this instance.
     */
    void registerListeners() {
        reloadComments();
        // The comment data model gets commentDataListener, which reloads on every event regardless
        // of action type.
        DataModelAccess.addDataModelListener(DataModelAccess.get(CommentDataModelGenerator.class), commentDataListener);
        if (isLedger) {
            // Only for ledgers: each surrounding ledger's position model gets the refresh
            // listener, so their events with action type 0 also reload.
            long[] surrLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(ledgerOid, uiContext);
            for (long oid : surrLedgerOIDs) {
                DataModelAccess.addDataModelListener(StatisticsUtil.getPositionModel(oid), dataModelRefreshListener);
            }
        }
        AccountManager.getInstance().addListener(accountListener);
        // The organisation element and legal entity partner models share the same action-type-0
        // filter as the position models.
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(), dataModelRefreshListener);
        DataModelAccess.addDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelRefreshListener);
    }

    /**
     * Mirrors registerListeners for each model and the account manager, without a reload.
     */
    void unregisterListeners() {
        DataModelAccess.removeDataModelListener(DataModelAccess.get(CommentDataModelGenerator.class), commentDataListener);
        if (isLedger) {
            // The surrounding ledger ids are read again here, so removal targets the position
            // models for whatever ids StatisticsUtil returns at this moment.
            long[] surrLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(ledgerOid, uiContext);
            for (long oid : surrLedgerOIDs) {
                DataModelAccess.removeDataModelListener(StatisticsUtil.getPositionModel(oid), dataModelRefreshListener);
            }
        }
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getFilteredOrganisationElementDataModel(), dataModelRefreshListener);
        DataModelAccess.removeDataModelListener(DimensionAccess.getInstance().getLegalEntityPartnerDataModel(), dataModelRefreshListener);
        AccountManager.getInstance().removeListener(accountListener);
    }

    /**
     * False does nothing; true behaves exactly like fireCommentStatusChanged.
     */
    void updateStatus(boolean hasChange) {
        if (hasChange) {
            fireCommentStatusChanged();
        }
    }

    /**
     * Calls the listeners on the calling thread in registration order. Because it iterates the
     * ArrayList directly, a listener must not add or remove listeners inside its callback, since
     * the iterator would throw ConcurrentModificationException.
     */
    void fireCommentStatusChanged() {
        for (CommentStatusListener listener : listeners) {
            listener.commentStatusChanged();
        }
    }

    /**
     * Records the month range of one master comment under its gray key. The first comment for a
     * key creates the wrapper and stores it, and later comments add to the same wrapper. For
     * example, two comments for different months under one key leave two ranges, and
     * hasOverlappingMaster later checks a cell's period against both.
     */
    void addMasterComment(MasterCommentKeyForGray masterKey, CommentContainer commentContainer) {
        MasterCommentedPeriodsWrapper masterCommentedPeriodsWrapper = masterCommentCache.get(masterKey);
        if (masterCommentedPeriodsWrapper == null) {
            masterCommentedPeriodsWrapper = new MasterCommentedPeriodsWrapper();
            // The wrapper is stored under a new key object built from masterKey instead of
            // masterKey itself.
            masterCommentCache.put(new MasterCommentKeyForGray(masterKey), masterCommentedPeriodsWrapper);
        }
        // The range is added to the wrapper object already placed in the cache, so it is visible
        // to later lookups without another put.
        masterCommentedPeriodsWrapper.addCommentedPeriod(commentContainer.getMonthRange());
    }

    /**
     * Records both ranges of a comparative comment, the master range and the comparative range, in
     * separate sets of one wrapper; hasOverlappingComparative checks each set against the period
     * of its own side.
     */
    void addComparativeComment(ComparativeCommentKeyForGray comparativeKey, ComparativeCommentContainer commentContainer) {
        ComparativeCommentedPeriodsWrapper comparativeCommentedPeriodsWrapper = comparativeCommentCache.get(comparativeKey);
        if (comparativeCommentedPeriodsWrapper == null) {
            comparativeCommentedPeriodsWrapper = new ComparativeCommentedPeriodsWrapper();
            // As in addMasterComment, the entry is stored under a new key object built from
            // comparativeKey.
            comparativeCommentCache.put(new ComparativeCommentKeyForGray(comparativeKey), comparativeCommentedPeriodsWrapper);
        }
        comparativeCommentedPeriodsWrapper.addMasterCommentedPeriod(commentContainer.getMonthRange());
        comparativeCommentedPeriodsWrapper.addComparativeCommentedPeriod(commentContainer.getComparativeMonthRange());
    }

    long getLedgerOid() {
        return ledgerOid;
    }

    /**
     * Either side is enough. For example, when the master period overlaps none of the commented
     * master ranges but the comparative period overlaps a commented comparative range, the result
     * is true.
     */
    private boolean hasOverlappingComparative(ComparativeCommentedPeriodsWrapper wrapper, DimObjectsWrapper dimWrapper) {
        // A missing cache entry means no comment was recorded for this key since the last clear.
        if (wrapper == null) {
            return false;
        }
        DimObjects masterDimObjects = dimWrapper.getMasterDimObjects();
        // Both sides must hold a PeriodDimObject in the Periods slot, or the cast or the getPeriod
        // call fails.
        Period masterPeriod = ((PeriodDimObject) masterDimObjects.getObject(Constants.Dimension.Periods)).getPeriod();
        DimObjects compDimObjects = dimWrapper.getComparativeDimObjects();
        Period compPeriod = ((PeriodDimObject) compDimObjects.getObject(Constants.Dimension.Periods)).getPeriod();
        // commented if either the master period or the comparative period intersects a commented one
        return (intersectsAny(wrapper.getMasterCommentedPeriods(), masterPeriod) || intersectsAny(wrapper.getComparativeCommentedPeriods(), compPeriod));
    }

    private boolean hasOverlappingMaster(MasterCommentedPeriodsWrapper wrapper, DimObjectsWrapper dimWrapper) {
        if (wrapper == null) {
            return false;
        }
        DimObjects masterDimObjects = dimWrapper.getMasterDimObjects();
        Period masterPeriod = ((PeriodDimObject) masterDimObjects.getObject(Constants.Dimension.Periods)).getPeriod();
        // Only the master period is checked, against the single set of the master wrapper.
        return intersectsAny(wrapper.getCommentedPeriods(), masterPeriod);
    }

    /**
     * Linear scan that stops at the first intersection; an empty set yields false.
     */
    private boolean intersectsAny(Set<Period> commentedPeriods, Period period) {
        for (Period commentedPeriod : commentedPeriods) {
            if (period.intersects(commentedPeriod)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the comment data model from DimensionAccess. A key without an entry yields the
     * immutable empty list; otherwise the values are copied into a new ArrayList, so sorting
     * leaves the model's map untouched.
     */
    private List<CommentContainer> loadComments(final CommentKeyForRed commentKeyForRed) {
        final MapMapDataModel<CommentKeyForRed, Map<Long, CommentContainer>, Long, CommentContainer> commentDataModel = DimensionAccess.getInstance().getCommentDataModel();
        if (!commentDataModel.containsKey(commentKeyForRed)) {
            return Collections.emptyList();
        }
        Map<Long, CommentContainer> commentsOfSameType = commentDataModel.getMap(commentKeyForRed);
        List<CommentContainer> sortedCommentContainers = new ArrayList<CommentContainer>(commentsOfSameType.values());
        // Sorts newest first by last modified time. For example, times 10, 30 and 20 come out as
        // 30, 20, 10.
        Collections.sort(sortedCommentContainers, new Comparator<CommentContainer>() {
            @Override
            public int compare(CommentContainer o1, CommentContainer o2) {
                // descending
                return o2.getLastModifiedTime().compareTo(o1.getLastModifiedTime());
            }
        });
        return sortedCommentContainers;
    }

    /**
     * The red key is built by filling a fresh CommentContainer with the master coordinates and
     * wrapping it.
     */
    MasterCommentKeyForRed buildMasterRedKey(final DimObjectsWrapper dimObjectsWrapper) {
        CommentContainer commentContainer = new CommentContainer();
        fillMasterContainer(commentContainer, dimObjectsWrapper);
        return new MasterCommentKeyForRed(commentContainer);
    }

    /**
     * Fills the master fields of a container with the tree data nodes themselves, unlike the gray
     * key, which keeps only ids. The fields are the value holder, reference parent, month range,
     * valuation level, time level, organisation element, partner, transaction type and both
     * currencies. Every slot must be present with the expected type, or a cast or dereference
     * throws.
     */
    private void fillMasterContainer(CommentContainer commentContainer, DimObjectsWrapper dimObjectsWrapper) {
        DimObjects masterDimObjects = dimObjectsWrapper.getMasterDimObjects();

        // Plain cast to treedatanode
        IdentifiableViewDimNode valueHolderDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(Constants.Dimension.ValueHolders);
        // The value holder view is stored as a TreeDataNode, so it must be one.
        TreeDataNode valueHolder = (TreeDataNode) valueHolderDimension.getIdentifiableView();
        commentContainer.setValueHolderTreeDataNode(valueHolder);

        // The reference parent is stored as given and may be null, whereas the gray key turns null
        // into 0.
        commentContainer.setReferenceParentTreeDataNode(dimObjectsWrapper.getReferenceParent());

        PeriodDimObject periodDim = (PeriodDimObject) masterDimObjects.getObject(Constants.Dimension.Periods);
        // The period is stored as a month range, the only time information in the red key; the
        // gray key holds none.
        commentContainer.setMonthRange(periodDim.getPeriod().toMonthRange());

        IdentifiableViewDimNode valuationLevelDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(Constants.Dimension.ValuationLevels);
        ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) valuationLevelDimension.getIdentifiableView();
        commentContainer.setValuationLevelTreeDataNode(valuationLevel);

        final IdentifiableViewDimNode timeLevelDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(Constants.Dimension.TimeLevels);
        TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) timeLevelDimension.getIdentifiableView();
        commentContainer.setTimeLevelTreeDataNode(timeLevel);

        IdentifiableViewDimNode consolidatablesDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(Constants.Dimension.Consolidatables);
        OrganisationElementTreeDataNode organisationElement = (OrganisationElementTreeDataNode) consolidatablesDimension.getIdentifiableView();
        commentContainer.setConsolidatableTreeDataNode(organisationElement);

        IdentifiableViewDimNode legalEntityPartnerDimension = (IdentifiableViewDimNode) masterDimObjects.getObject(Constants.Dimension.LegalEntityPartner);
        LegalEntityPartnerValueProviderTreeDataNode partner = (LegalEntityPartnerValueProviderTreeDataNode) legalEntityPartnerDimension
                .getIdentifiableView();
        commentContainer.setLegalEntityPartnerValueProviderTreeDataNode(partner);

        // The transaction type is resolved through getTransactionTypeFor, with its GetTypes rules.
        TransactionTypeTreeDataNode transactionTypeTreeDataNode = getTransactionTypeFor(masterDimObjects);
        commentContainer.setTransactionTypeTreeDataNode(transactionTypeTreeDataNode);

        // The currencies are fetched with DimObjects.getDimObject and stored as IdentifiableView.
        DimObject displayCurrencies = DimObjects.getDimObject(masterDimObjects, SummaKeys.Constants.Dimension.DisplayCurrencies);
        commentContainer.setDisplayCurrencyTreeDataNode((IdentifiableView) displayCurrencies);

        DimObject transactionCurrencies = DimObjects.getDimObject(masterDimObjects, SummaKeys.Constants.Dimension.TransactionCurrencies);
        commentContainer.setTransactionCurrencyTreeDataNode((IdentifiableView) transactionCurrencies);
    }

    /**
     * Comparative counterpart of fillMasterContainer. It writes only the comparative setters of
     * the same container, so the master values set before are kept, and it also records the
     * comparison type.
     */
    private void fillComparativeContainer(ComparativeCommentContainer container, DimObjects compDimObjects, ComparisonType compType) {
        // Plain cast to treedatanode
        IdentifiableViewDimNode valueHolderDimension = (IdentifiableViewDimNode) compDimObjects.getObject(Constants.Dimension.ValueHolders);
        TreeDataNode valueHolder = (TreeDataNode) valueHolderDimension.getIdentifiableView();
        container.setComparativeValueHolderTreeDataNode(valueHolder);

        // The comparative period becomes the comparative month range, which addComparativeComment
        // later reads from comment containers.
        PeriodDimObject periodDim = (PeriodDimObject) compDimObjects.getObject(Constants.Dimension.Periods);
        container.setComparativeMonthRange(periodDim.getPeriod().toMonthRange());

        IdentifiableViewDimNode valuationLevelDimension = (IdentifiableViewDimNode) compDimObjects.getObject(Constants.Dimension.ValuationLevels);
        ValuationLevelTreeDataNode valuationLevel = (ValuationLevelTreeDataNode) valuationLevelDimension.getIdentifiableView();
        container.setComparativeValuationLevelTreeDataNode(valuationLevel);

        final IdentifiableViewDimNode timeLevelDimension = (IdentifiableViewDimNode) compDimObjects.getObject(Constants.Dimension.TimeLevels);
        TimeLevelTreeDataNode timeLevel = (TimeLevelTreeDataNode) timeLevelDimension.getIdentifiableView();
        container.setComparativeTimeLevelTreeDataNode(timeLevel);

        IdentifiableViewDimNode consolidatablesDimension = (IdentifiableViewDimNode) compDimObjects.getObject(Constants.Dimension.Consolidatables);
        OrganisationElementTreeDataNode organisationElement = (OrganisationElementTreeDataNode) consolidatablesDimension.getIdentifiableView();
        container.setComparativeOrganisationElementTreeDataNode(organisationElement);

        IdentifiableViewDimNode legalEntityPartnerDimension = (IdentifiableViewDimNode) compDimObjects.getObject(Constants.Dimension.LegalEntityPartner);
        LegalEntityPartnerValueProviderTreeDataNode partner = (LegalEntityPartnerValueProviderTreeDataNode) legalEntityPartnerDimension
                .getIdentifiableView();
        container.setComparativeLegalEntityPartnerTreeDataNode(partner);

        // The comparative transaction type follows the same GetTypes rules as the master one.
        TransactionTypeTreeDataNode transactionTypeTreeDataNode = getTransactionTypeFor(compDimObjects);
        container.setComparativeTransactionTypeTreeDataNode(transactionTypeTreeDataNode);

        // Here the currencies are read through getIdentifiableView on the DimObjects.getDimObject
        // result and cast to their tree data node types.
        DisplayCurrencyTreeDataNode dispCurrency = (DisplayCurrencyTreeDataNode) DimObjects.getDimObject(compDimObjects,
                SummaKeys.Constants.Dimension.DisplayCurrencies).getIdentifiableView();
        container.setComparativeDisplayCurrencyTreeDataNode(dispCurrency);

        TransactionCurrencyTreeDataNode txCurrency = (TransactionCurrencyTreeDataNode) DimObjects.getDimObject(compDimObjects,
                SummaKeys.Constants.Dimension.TransactionCurrencies).getIdentifiableView();
        container.setComparativeTransactionCurrencyTreeDataNode(txCurrency);

        container.setComparisonType(compType);
    }

    /**
     * Master fields first, comparative fields second, both on one ComparativeCommentContainer,
     * which is then wrapped as the key. getComments passes the wrapper's own comparative
     * DimObjects and comparison type.
     */
    DifferenceCommentKeyForRed buildDifferenceKey(final DimObjectsWrapper dimObjectsWrapper, final DimObjects compDimObjects, ComparisonType compType) {
        ComparativeCommentContainer commentContainer = new ComparativeCommentContainer();
        // fillMasterContainer accepts the ComparativeCommentContainer as a CommentContainer, so
        // the master half is filled exactly as for a master red key.
        fillMasterContainer(commentContainer, dimObjectsWrapper);
        fillComparativeContainer(commentContainer, compDimObjects, compType);
        return new DifferenceCommentKeyForRed(commentContainer);
    }

    /** Clears the caches, notifies the listeners and reloads the comments in the background. */
    private void reloadComments() {
        // The caches are cleared before the listeners are told, so a listener that calls
        // hasComments during the callback gets false for every cell.
        masterCommentCache.clear();
        comparativeCommentCache.clear();
        fireCommentStatusChanged();
        // The worker is queued last and runs later on the executor thread; submit's Future is
        // discarded, so an exception thrown by the worker stays in that Future and does not reach
        // the caller.
        executor.submit(new CommentSupportWorker(this));
    }
}
