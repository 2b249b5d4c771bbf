/*
 * Keeps, for each position model OID, an index of account tree nodes grouped by their parent
 * position OID, and caches sorted, filtered query results for those indexes. addNode, removeNode
 * and replaceNode keep the indexes current, and each change to the indexed data clears the whole
 * query cache so no stale list is served. getNodesForModel and getNodesForPosition both look in
 * the cache first. On a miss they copy nodes from the index, apply the optional filter, sort, wrap
 * the list as unmodifiable and store it under a CacheKey of model, position and filter. Nodes
 * without a parent position are never indexed and so never returned.
 */
package com.calnolio.summa.client.misc;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_util.Util;

import org.eclipse.collections.impl.factory.Maps;
import org.eclipse.collections.impl.factory.Sets;
import org.eclipse.collections.impl.list.mutable.FastList;
import org.eclipse.collections.impl.map.mutable.primitive.LongObjectHashMap;

class AccountTreeCache {
    // once CACHE_SIZE results are cached, the oldest EVICT_COUNT results are evicted
    private static final int CACHE_SIZE = 5000;
    private static final int EVICT_COUNT = 100;

    /*
     * keyed by modelOID:
     */
    private final LongObjectHashMap<ParentPositionIndex> indexesByModel = new LongObjectHashMap<ParentPositionIndex>();

    /**
     * simple FIFO cache for storing up to 5000 results
     */
    private final QueryResultCache queryCache = new QueryResultCache();

    /**
     * compares two nodes by their index inside a position tree
     */
    private static Comparator<AccountTreeDataNode> parentPositionComparator =
            (AccountTreeDataNode o1, AccountTreeDataNode o2) -> {
                // The identity shortcut returns 0 without reading parent positions. Otherwise the
                // result is the difference of the two parent-position indexes, so index 2 against
                // index 5 gives -3 and the lower index sorts first. Both nodes need a non-null
                // parent position, which holds for indexed nodes because addNode skips nodes
                // without one.
                if (o1 == o2) {
                    return 0;
                }
                AccountTreeDataNode.ParentPosition p1 = o1.getParentPosition();
                AccountTreeDataNode.ParentPosition p2 = o2.getParentPosition();

                return p1.getIndex() - p2.getIndex();
            };

    /**
     * @return all added modelOIDs in a new long array
     */
    long[] getPositionModelOIDs() {
        // This includes models whose index was created only by a query, and models emptied by
        // clear, because clear empties each index but keeps its map entry.
        return this.indexesByModel.keySet().toArray();
    }

    /**
     * clears all data
     */
    void clear() {
        // Each index is emptied in place rather than removed, so getPositionModelOIDs still
        // reports these models afterwards.
        for (ParentPositionIndex index : this.indexesByModel.values()) {
            index.clear();
        }
        this.queryCache.clear();
    }

    /**
     * adds the node to the cache
     *
     * @param node
     */
    void addNode(AccountTreeDataNode node) {
        AccountTreeDataNode.ParentPosition parentPosition = node.getParentPosition();
        // A node without a parent position is not indexed at all, so neither query can return it.
        if (parentPosition == null) {
            return;
        }
        ParentPositionIndex index = getOrCreateIndex(node.getPositionModelOID());
        // The node is filed under its parent's position OID and also in the model-wide set used by
        // getNodesForModel.
        index.add(parentPosition.getPositionOID(), node);
        // Any structural change drops every cached result for every model, because cached lists
        // are snapshots of the index.
        this.queryCache.clear();
    }

    /**
     * removes the node from the cache
     *
     * @param node
     */
    void removeNode(AccountTreeDataNode node) {
        AccountTreeDataNode.ParentPosition parentPosition = node.getParentPosition();
        if (parentPosition == null) {
            return;
        }
        long modelOID = node.getPositionModelOID();
        // The index and the parent's set are looked up, not created, so the node must have been
        // added earlier with the same model OID and parent position.
        ParentPositionIndex index = this.indexesByModel.get(modelOID);
        index.remove(parentPosition.getPositionOID(), node);
        this.queryCache.clear();
    }

    /**
     * replaces the node in the model if any indexed properties have changed
     *
     * @param old
     * @param _new
     *
     * @return true if the node was modified
     */
    boolean replaceNode(AccountTreeDataNode old, AccountTreeDataNode _new) {
        // A different parent position, model OID or debit flag re-indexes the node. old is removed
        // under its own keys before _new is added under its keys, and each of these calls clears
        // the query cache.
        if (hasPositionChanged(old, _new)) {
            this.removeNode(old);
            this.addNode(_new);
            return true;
        } else if (financialAreasChanged(old, _new)) {
            this.queryCache.clear();
            return true;
        }
        return false;
    }

    /**
     * @param modelOID the model to search in
     * @param filter   the filter to apply
     *
     * @return all nodes that match the filter in the given model, in alphabetical order
     */
    List<AccountTreeDataNode> getNodesForModel(long modelOID, AccountAndPositionFilter filter) {
        // This key leaves positionOID at 0, which separates model-wide results from per-position
        // results only by that field.
        CacheKey key = new CacheKey(modelOID, filter);

        //check cache
        List<AccountTreeDataNode> result = this.queryCache.get(key);
        // A cache hit returns the same unmodifiable list instance that earlier callers received.
        if (result != null) {
            return result;
        }

        // An unknown model gets an empty index here. The query then returns an empty list, and the
        // model shows up in getPositionModelOIDs.
        Set<AccountTreeDataNode> nodes = getOrCreateIndex(modelOID).getAllNodes();
        // A null filter keeps every node of the model.
        if (filter == null) {
            result = new FastList<AccountTreeDataNode>(nodes);
        } else {
            // The list is sized to the node count, the most the filter can let through.
            result = new FastList<AccountTreeDataNode>(nodes.size());
            for (AccountTreeDataNode node : nodes) {
                if (filter.validate(node)) {
                    result.add(node);
                }
            }
        }

        // Sorting happens after filtering, so only the matching nodes are sorted.
        result.sort(AccountManager.alphabeticalComparator);
        // The same list is handed to every caller that hits the cache, so it is wrapped to prevent
        // changes through any one caller.
        result = CollectionUtil.unmodifiableList(result);

        // add to cache
        this.queryCache.put(key, result);
        return result;
    }

    /**
     * @param modelOID    the model to search in
     * @param positionOID the direct parent of the nodes to search for
     * @param filter      the filter to apply
     *
     * @return all nodes that match the filter in the given model and child of the given position, in index order
     */
    List<AccountTreeDataNode> getNodesForPosition(long modelOID, long positionOID, AccountAndPositionFilter filter) {
        CacheKey key = new CacheKey(modelOID, positionOID, filter);

        //check cache
        List<AccountTreeDataNode> result = this.queryCache.get(key);
        if (result != null) {
            return result;
        }

        ParentPositionIndex index = getOrCreateIndex(modelOID);
        // getNodes returns an empty set for a parent without children, so the query returns an
        // empty list.
        Set<AccountTreeDataNode> nodes = index.getNodes(positionOID);
        if (filter == null) {
            result = new FastList<AccountTreeDataNode>(nodes);
        } else {
            result = new FastList<AccountTreeDataNode>(nodes.size());
            for (AccountTreeDataNode node : nodes) {
                if (filter.validate(node)) {
                    result.add(node);
                }
            }
        }

        // Children of one parent are ordered by their index within that parent, not alphabetically
        // as in getNodesForModel.
        result.sort(AccountTreeCache.parentPositionComparator);
        result = CollectionUtil.unmodifiableList(result);

        // add to cache
        this.queryCache.put(key, result);
        return result;
    }

    private boolean hasPositionChanged(AccountTreeDataNode old, AccountTreeDataNode _new) {
        // A difference in any one of the three properties sends replaceNode down the
        // remove-and-add path.
        return !Util.equals(old.getParentPosition(), _new.getParentPosition()) ||
                old.getPositionModelOID() != _new.getPositionModelOID() ||
                old.isDebitValueHolder() != _new.isDebitValueHolder();
    }

    private boolean financialAreasChanged(AccountTreeDataNode old, AccountTreeDataNode _new) {
        return !Arrays.equals(old.getFinancialAreaOIDs(), _new.getFinancialAreaOIDs());
    }

    /**
     * A missing index is created and registered on first use. Read queries do this too.
     */
    private ParentPositionIndex getOrCreateIndex(long modelOID) {
        ParentPositionIndex index = this.indexesByModel.get(modelOID);
        if (index == null) {
            index = new ParentPositionIndex();
            this.indexesByModel.put(modelOID, index);
        }
        return index;
    }

    /**
     * Index for position tree structures. Keeps track of parent-to-node assignments.
     */
    private static class ParentPositionIndex {
        /**
         * Maps each parent position OID to the set of its direct children within one model.
         */
        private Map<Long, Set<AccountTreeDataNode>> nodesByParent = Maps.mutable.empty();
        /**
         * Holds every node of the model, so the model-wide query need not merge the per-parent
         * sets.
         */
        private Set<AccountTreeDataNode> allNodes = Sets.mutable.empty();

        private void clear() {
            this.nodesByParent.clear();
            this.allNodes.clear();
        }

        /**
         * Both structures are sets, so adding the same node twice leaves one entry.
         */
        private void add(long parentOID, AccountTreeDataNode node) {
            Set<AccountTreeDataNode> nodes = this.nodesByParent.get(parentOID);
            if (nodes == null) {
                nodes = Sets.mutable.empty();
                this.nodesByParent.put(parentOID, nodes);
            }
            nodes.add(node);
            this.allNodes.add(node);
        }

        private void remove(long parentOID, AccountTreeDataNode node) {
            Set<AccountTreeDataNode> nodes = this.nodesByParent.get(parentOID);
            nodes.remove(node);
            // An emptied parent set is dropped, so the map only holds parents that still have
            // children.
            if (nodes.isEmpty()) {
                this.nodesByParent.remove(parentOID);
            }
            this.allNodes.remove(node);
        }


        private Set<AccountTreeDataNode> getNodes(long parentOID) {
            Set<AccountTreeDataNode> nodes = this.nodesByParent.get(parentOID);
            if (nodes == null) {
                return Collections.emptySet();
            }
            // The live set is returned, not a copy. Both queries copy it into a new list before
            // filtering and sorting.
            return nodes;
        }

        private Set<AccountTreeDataNode> getAllNodes() {
            return allNodes;
        }
    }

    /**
     * Simple FIFO cache for queries
     */
    private static class QueryResultCache {
        private final Map<CacheKey, List<AccountTreeDataNode>> resultsByKey = Maps.mutable.empty();
        /**
         * keyHistory records keys in insertion order, and size is both the entry count and the
         * next free slot.
         */
        private CacheKey[] keyHistory = new CacheKey[CACHE_SIZE];
        private int size = 0;

        private List<AccountTreeDataNode> get(CacheKey key) {
            return this.resultsByKey.get(key);
        }

        private void put(CacheKey key, List<AccountTreeDataNode> value) {
            // The history is full when all 5000 slots are used, and the next put first evicts the
            // oldest keys.
            if (this.size == this.keyHistory.length) {
                CacheKey[] newKeyHistory = new CacheKey[CACHE_SIZE];
                // With 5000 keys, keys 100 to 4999 move into slots 0 to 4899 of a fresh array.
                // size becomes 4900, and the new key lands in slot 4900.
                System.arraycopy(this.keyHistory, EVICT_COUNT, newKeyHistory, 0, this.keyHistory.length - EVICT_COUNT);

                for (int i = 0; i < EVICT_COUNT; i++) {
                    // The evicted results are removed using the old array, before it is replaced
                    // by the shifted copy.
                    this.resultsByKey.remove(this.keyHistory[i]);
                }
                this.keyHistory = newKeyHistory;
                this.size -= EVICT_COUNT;
            }

            this.resultsByKey.put(key, value);
            this.keyHistory[this.size] = key;
            this.size++;
        }

        private void clear() {
            // When the cache is already empty the reset is skipped, so repeated node changes do
            // not allocate a new 5000-slot array each time.
            if (size == 0) {
                return;
            }
            this.resultsByKey.clear();
            this.keyHistory = new CacheKey[CACHE_SIZE];
            this.size = 0;
        }
    }

    /**
     * Identifies a cached query by model OID, position OID and filter equality. Model-wide keys
     * use position OID 0.
     */
    private static class CacheKey {
        private long modelOID;
        private long positionOID;
        private AccountAndPositionFilter filter;

        public CacheKey(long modelOID, long positionOID, AccountAndPositionFilter filter) {
            this.modelOID = modelOID;
            this.positionOID = positionOID;
            this.filter = filter;
        }

        public CacheKey(long modelOID, AccountAndPositionFilter filter) {
            this.modelOID = modelOID;
            this.filter = filter;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof CacheKey)) {
                return false;
            }
            CacheKey oth = (CacheKey) obj;
            if (this.modelOID != oth.modelOID) {
                return false;
            }
            if (this.positionOID != oth.positionOID) {
                return false;
            }
            // A null filter equals only a null filter. Otherwise the filter's own equals decides.
            if (this.filter != null ? !this.filter.equals(oth.filter) : oth.filter != null) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Each long is folded into an int by XOR of its high and low halves, and the parts are
            // combined with multiplier 29. The filter's hash, or 0 when null, is folded in last.
            int result = (int) (this.modelOID ^ (this.modelOID >>> 32));
            result = result * 29 + (int) (this.positionOID ^ (this.positionOID >>> 32));
            result = result * 29 + (this.filter != null ? this.filter.hashCode() : 0);
            return result;
        }
    }
}
