/*
 * Keeps an organisation element tree together with two lookup indexes, one by object id and one by
 * URI path, plus flat, name-sorted lists of the nodes that pass a given selection validator. The
 * constructor and deserialisation build the indexes by walking the whole tree. After that,
 * executeUpdateOperation lets the superclass apply each update and then mirrors added or removed
 * subtrees into the indexes and every flat model. Resort events only mark the flat models
 * unsorted, and the sort itself is deferred to onDataModelUpdatesProcessed, so a batch of updates
 * costs one sort per flat model. Lookup helpers resolve nodes by key and read financial area or
 * profit center OIDs off the concrete node type.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.locale.Localizable;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.FlatModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.FinancialUnitReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.tree.TreePath;

import ln.application.Application;
import ln.application.cache.CacheID;
import ln.application.cache.CacheOwner;
import ln.application.cache.MapBasedCacheContent;
import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.permission.Permission;
import ln.base_data.uri.URIPath;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.base_util.Util;

/**
 * The {@code DataModel} for the organisation element tree.
 */
public class OrganisationElementDataModel extends TreeDataModel
{
    /**
     * Field used to store the mapping of {@link OID}s to
     * {@link OrganisationElementTreeDataNode organisation element treedatanodes}. This mapping
     * is a helper used for faster search. It has to be kept in sync with the tree model!
     */
    private transient Map<Long, OrganisationElementTreeDataNode> nodesByObjectId;

    /**
     * Second lookup index, keyed by each node's URI path. addNodeToIndex and removeNodeFromIndex
     * always update it together with nodesByObjectId. Being transient, it is recreated and
     * refilled in readObject.
     */
    private transient Map<URIPath, OrganisationElementTreeDataNode> nodesByUriPath;

    /**
     * One flat model per selection validator, created lazily by getFlatModel, so the validator's
     * equals and hashCode decide when two callers share a model. Unlike the indexes this map is
     * not transient; readObject empties and refills each restored model.
     */
    private final Map<TreeDataNodeSelectionValidator, ConsolidationHierarchyFlatModel> flatModels;

    /**
     * Comparator that compares {@link OrganisationElementTreeDataNode organisation element treedatanodes}.
     */
    public static final ConsolidationHierarchyFlatModel.ConsolidatableComparator consolidatableComparator = new ConsolidationHierarchyFlatModel.ConsolidatableComparator();

    /**
     * Creates a new {@code TreeDataModel} with the given root node.
     *
     * @param params                  the parameter object that was used to generate the {@code DataModel}.
     * @param organisationElementViewRoot the root node.
     */
    public OrganisationElementDataModel(final DataModelGeneratorParameter params,
                                        final OrganisationElementTreeDataNode organisationElementViewRoot)
    {
        super(params,
                organisationElementViewRoot);
        nodesByObjectId = new HashMap<Long, OrganisationElementTreeDataNode>();
        nodesByUriPath = new HashMap<URIPath, OrganisationElementTreeDataNode>();
        flatModels = new HashMap<TreeDataNodeSelectionValidator, ConsolidationHierarchyFlatModel>();

        // Indexes the entire tree before the constructor returns. This cast, and the cast in
        // indexNodes, require the root and every descendant to be OrganisationElementTreeDataNode
        // instances. No flat model exists yet at this point.
        indexNodes((OrganisationElementTreeDataNode) getRoot());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public DataModelEvent executeUpdateOperation(final AbstractDataModelUpdate.UpdateOperation updateOperation)
    {
        // The superclass applies the update first, so the tree already reflects the change when
        // the event is inspected below. For added and removed elements, the event value is the
        // root of the affected subtree.
        final DataModelEvent fireEvent = super.executeUpdateOperation(updateOperation);

        switch (fireEvent.getActionType())
        {
            case 11: // element added
            {
                final TreeDataNode child = (TreeDataNode) fireEvent.getValue();
                // The check skips a subtree whose root id is already indexed, so a repeated add
                // event leaves the indexes and flat models unchanged. Neither of the two following
                // steps reads the state the other one writes.
                if (!nodesByObjectId.containsKey(child.getObjectID()))
                {
                    addToFlatModels(child);
                    indexSubtree(child);
                }
                break;
            }

            case 12: // element removed
            {
                final TreeDataNode child = (TreeDataNode) fireEvent.getValue();

                // Only the subtree root's id is checked. If it is indexed, the whole subtree
                // leaves every flat model and both maps.
                if (nodesByObjectId.containsKey(child.getObjectID()))
                {
                    removeFromFlatModels(child);
                    unindexSubtree(child);
                }
                break;
            }

            case 13: // flat models need re-sorting
            {
                // Only the flag is cleared here; the sort itself waits for
                // onDataModelUpdatesProcessed.
                for (ConsolidationHierarchyFlatModel fm : flatModels.values())
                    fm.sorted = false;

                break;
            }
        }

        // The shared comparator's sibling-rank cache is dropped after every update, whatever the
        // action type, because a structural change can shift the ranks it holds.
        consolidatableComparator.clearCache();

        return fireEvent;
    }

    /**
     * {@inheritDoc}
     */
    public void onDataModelUpdatesProcessed()
    {
        // Sorts each flat model that an update marked unsorted. Models without changes return at
        // once, because sortElements checks the flag first.
        for (ConsolidationHierarchyFlatModel fm : flatModels.values())
            fm.sortElements();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OrganisationElementTreeDataNode getTreeDataNodeForOID(final long oid)
    {
        // The long is boxed to a Long key; an unknown id gives null.
        return nodesByObjectId.get(oid);
    }

    /**
     * Gets the {@link OrganisationElementTreeDataNode} for the specified {@link URIPath}
     *
     * @param uriPath the {@link URIPath} to get the {@link OrganisationElementTreeDataNode} for
     *
     * @return the  {@link OrganisationElementTreeDataNode} for the specified {@link URIPath}
     */
    public OrganisationElementTreeDataNode get(final URIPath uriPath)
    {
        return nodesByUriPath.get(uriPath);
    }

    /**
     * {@inheritDoc}
     */
    public OrganisationElementTreeDataNode get(Data key)
    {
        // Dispatches on the runtime type of the key: a URIPath uses the path index and an OID uses
        // the id index. Any other type throws IllegalArgumentException, and a null key reaches
        // key.getClass() and throws NullPointerException.
        if (key instanceof URIPath) return get((URIPath)key);
        else if (key instanceof OID) return getTreeDataNodeForOID(((OID) key).longValue());
        else
            throw new IllegalArgumentException("Unknown type " + key.getClass());
    }

    /**
     * {@inheritDoc}
     */
    public long findProfitCenterOID(final IdentifiableView identifiableView)
    {
        // Reads the OID according to the node's concrete type: area and unit-group references give
        // their financial area OID, and unit references give their target OID. Null or any other
        // type gives -1, because instanceof is false for null.
        if (identifiableView instanceof FinancialAreaReferenceTreeDataNode)
            return ((FinancialAreaReferenceTreeDataNode) identifiableView).getFinancialAreaOID();
        if (identifiableView instanceof FinancialUnitReferenceTreeDataNode)
            return ((FinancialUnitReferenceTreeDataNode) identifiableView).getTargetOID();
        if (identifiableView instanceof FinancialUnitGroupReferenceTreeDataNode)
            return ((FinancialUnitGroupReferenceTreeDataNode) identifiableView).getFinancialAreaOID();

        return -1L;
    }

    /**
     * {@inheritDoc}
     */
    public long findFinancialAreaOID(final Object identifiableView)
    {
        // Same type dispatch as findProfitCenterOID, except that unit references also report their
        // financial area OID here. Null or any other type gives -1.
        if (identifiableView instanceof FinancialAreaReferenceTreeDataNode)
            return ((FinancialAreaReferenceTreeDataNode) identifiableView).getFinancialAreaOID();
        if (identifiableView instanceof FinancialUnitReferenceTreeDataNode)
            return ((FinancialUnitReferenceTreeDataNode) identifiableView).getFinancialAreaOID();
        if (identifiableView instanceof FinancialUnitGroupReferenceTreeDataNode)
            return ((FinancialUnitGroupReferenceTreeDataNode) identifiableView).getFinancialAreaOID();

        return -1L;
    }

    /**
     * {@inheritDoc}
     */
    public long findFinancialAreaOID(final long organizationElementOID)
    {
        // An unknown OID gives a null node, which the overload above turns into -1.
        final OrganisationElementTreeDataNode organisationElementTreeDataNode =
                nodesByObjectId.get(Long.valueOf(organizationElementOID));

        return (findFinancialAreaOID(organisationElementTreeDataNode));
    }

    /**
     * {@inheritDoc}
     */
    public FlatModel getFlatModel(final TreeDataNodeSelectionValidator selectionValidator)
    {
        // On the first request for a validator, the new model is registered in the map and then
        // filled from the whole tree and sorted. Later calls with an equal validator get the same
        // instance, which executeUpdateOperation keeps current.
        ConsolidationHierarchyFlatModel flatModel = flatModels.get(selectionValidator);
        if (flatModel == null)
        {
            flatModel = new ConsolidationHierarchyFlatModel(selectionValidator);
            flatModels.put(selectionValidator, flatModel);
            populateFlatModel(flatModel);
        }
        return flatModel;
    }

    /**
     * {@inheritDoc}
     */
    public TreeDataNode.ChildIterator getConsolidatableHierarchyIterator()
    {
        return new TreeDataNode.ChildIterator((TreeDataNode) getRoot());
    }

    /**
     * {@inheritDoc}
     */
    public Permission createPermission(final long organisationElementOID,
                                       final boolean withWriteAccess)
    {
        return SummaPermissions.createOrganizationElementAccessPermission(organisationElementOID,
                                                                          withWriteAccess);
    }

    /**
     * {@inheritDoc}
     */
    public void getFinancialAreas(Collection<TreeDataNode> result,
                                  boolean includeAccountingAreas,
                                  boolean includeConsolidationAccountingAreas,
                                  boolean includeConsolidationAreas)
    {
        // The search starts at the root. A node already in result is not added again, so a caller
        // may pass a collection that is already filled.
        collectAccountingAreas(result,
                               includeAccountingAreas,
                               includeConsolidationAccountingAreas,
                               includeConsolidationAreas,
                               (TreeDataNode) getRoot());
    }

    /**
     * Depth-first search that descends through group and folder nodes and collects reference nodes
     * whose delegate class matches an enabled flag. A collected reference is a leaf for this
     * search: its children are not visited. A node that matches no case, or whose flag is off, is
     * skipped together with its subtree. For example, with only includeAccountingAreas true, a
     * folder that holds an accounting area reference and a consolidation area reference
     * contributes only the first.
     */
    private static void collectAccountingAreas(Collection<TreeDataNode> result,
                                               boolean includeAccountingAreas,
                                               boolean includeConsolidationAccountingAreas,
                                               boolean includeConsolidationAreas,
                                               TreeDataNode node)
    {
        // Nodes with a negative OID or the OID 1452 are not collected themselves; only their children are searched.
        if (node.getObjectID() >= 0 && node.getObjectID() != 1452L)
        {
            // Groups and folders are containers here: they are searched but never added to result.
            if (Util.equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup",
                            node.getDelegateClass())
                || Util.equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder",
                               node.getDelegateClass()))
            {
                for (int i = 0; i < node.getChildCount(); i++)
                    collectAccountingAreas(result,
                                           includeAccountingAreas,
                                           includeConsolidationAccountingAreas,
                                           includeConsolidationAreas,
                                           node.getChild(i));
            }
            else if (includeAccountingAreas && !result.contains(node)
                     && Util.equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference",
                                    node.getDelegateClass()))
                result.add(node);
            else if (includeConsolidationAccountingAreas && !result.contains(node)
                     && Util.equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference",
                                    node.getDelegateClass()))
                result.add(node);
            else if (includeConsolidationAreas && !result.contains(node)
                     && Util.equals("com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference",
                                    node.getDelegateClass()))
                result.add(node);
        }
        else
            for (int i = 0; i < node.getChildCount(); i++)
                collectAccountingAreas(result,
                                       includeAccountingAreas,
                                       includeConsolidationAccountingAreas,
                                       includeConsolidationAreas,
                                       node.getChild(i));
    }

    // internal methods

    /**
     * Registers the node by its object id and URI path.
     *
     * @param treeDataNode the view to add.
     */
    private void addNodeToIndex(final TreeDataNode treeDataNode)
    {
        // The type check runs before either map is touched, so a rejected node leaves both maps
        // unchanged. A second node with the same id or path replaces the earlier entry.
        if (!(treeDataNode instanceof OrganisationElementTreeDataNode))
            throw new IllegalArgumentException("This model only supports Identifiable View of Type " +
                                               OrganisationElementTreeDataNode.class.getName());

        nodesByObjectId.put(treeDataNode.getObjectID(), (OrganisationElementTreeDataNode) treeDataNode);
        nodesByUriPath.put(treeDataNode.getUriPath(), (OrganisationElementTreeDataNode) treeDataNode);
    }

    /**
     * Removes the node from the lookup maps.
     *
     * @param treeDataNode the View to remove
     */
    private void removeNodeFromIndex(final TreeDataNode treeDataNode)
    {
        // Same type check as in addNodeToIndex. Removing an id or path that is not present does
        // nothing.
        if (!(treeDataNode instanceof OrganisationElementTreeDataNode))
            throw new IllegalArgumentException("This model only supports Identifiable View of Type " +
                                               OrganisationElementTreeDataNode.class.getName());

        nodesByObjectId.remove(Long.valueOf(treeDataNode.getObjectID()));
        nodesByUriPath.remove(treeDataNode.getUriPath());
    }

    private void removeFromFlatModels(TreeDataNode treeDataNode)
    {
        // Each flat model drops the node and every descendant it lists.
        for (ConsolidationHierarchyFlatModel fm : flatModels.values())
            fm.remove(treeDataNode);
    }

    private void addToFlatModels(TreeDataNode treeDataNode)
    {
        // Each flat model adds the node and those descendants that pass its own validator.
        for (ConsolidationHierarchyFlatModel fm : flatModels.values())
            fm.add(treeDataNode);
    }

    private void populateFlatModel(ConsolidationHierarchyFlatModel fm)
    {
        // Visits every node of the tree through an anonymous Tree adapter over getRoot and
        // getChildren. The visiting order does not matter, because appended nodes mark the list
        // unsorted and sortElements orders it by name at the end.
        Iterator<TreeDataNode> it =
                IteratorUtil.getTreeIterator(new Tree<TreeDataNode>()
                {
                    public TreeDataNode getRoot() { return OrganisationElementDataModel.this.getRoot(); }
                    public Iterator<TreeDataNode> getChildren(TreeDataNode node) { return node.getChildren().iterator(); }
                });

        while (it.hasNext())
        {
            final TreeDataNode next = it.next();
            // Each node is stored with its full path from the root, which getElementAt later
            // returns. Nodes the validator rejects are dropped inside addToFlatList.
            fm.addToFlatList(new TreePath(next.getPathToRoot()));
        }

        fm.sortElements();
    }

    private void indexSubtree(TreeDataNode node)
    {
        addNodeToIndex(node);
        // Pre-order: the node is indexed before its children. Unlike indexNodes, it accepts any
        // TreeDataNode and leaves the type check to addNodeToIndex.
        node.getChildren().forEach(this::indexSubtree);
    }

    private void unindexSubtree(TreeDataNode node)
    {
        removeNodeFromIndex(node);
        node.getChildren().forEach(this::unindexSubtree);
    }

    private void indexNodes(OrganisationElementTreeDataNode node)
    {
        addNodeToIndex(node);
        // Each child is cast, so a child of another type throws ClassCastException here instead of
        // reaching the IllegalArgumentException in addNodeToIndex.
        node.getChildren().forEach(child -> indexNodes((OrganisationElementTreeDataNode) child));
    }

    // implement Serializable

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Only the non-transient state is written; the two index maps are rebuilt in readObject.
        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException
    {
        // After default reading, the transient maps are null, so they must be recreated before
        // indexSubtree walks the restored tree. Each restored flat model is then emptied and
        // refilled from that tree.
        in.defaultReadObject();
        nodesByObjectId = new HashMap<Long, OrganisationElementTreeDataNode>();
        nodesByUriPath = new HashMap<URIPath, OrganisationElementTreeDataNode>();

        indexSubtree(getRoot());

        for (ConsolidationHierarchyFlatModel fm : flatModels.values())
        {
            fm.clear();
            populateFlatModel(fm);
        }
    }

    // A flat model of the consolidatable hierarchy

    private static class ConsolidationHierarchyFlatModel implements FlatModel, Localizable, CacheOwner<MapBasedCacheContent<String, CollationKey>>
    {
        /**
         * A single id for the whole class. Every instance looks up its collation-key cache under
         * this id, and that cache is keyed by formatted name.
         */
        private static final CacheID cacheId =
                new CacheID(ConsolidationHierarchyFlatModel.class);

        /**
         * Stays -1 until setModelIndex is called. Its value is copied into each
         * TreeSelectionFieldTreePath that getElementAt returns.
         */
        private int modelIndex = -1;
        private final List<TreeDataNode> flatList = new ArrayList<TreeDataNode>();
        /**
         * flatList holds the listed nodes in display order. pathsByNode maps each listed node to
         * its path and also serves as the membership set that keeps duplicates out of flatList.
         */
        private final Map<TreeDataNode,TreePath> pathsByNode = new HashMap<TreeDataNode,TreePath>();
        private final TreeDataNodeSelectionValidator selectionValidator;
        /**
         * True while flatList is in collation order. Appends, localeChanged and resort events set
         * it to false, and sortElements sets it back to true.
         */
        private boolean sorted = true;
        private MapBasedCacheContent<String, CollationKey> collationKeyCache;

        ConsolidationHierarchyFlatModel(final TreeDataNodeSelectionValidator selectionValidator)
        {
            this.selectionValidator = selectionValidator;
            UILocaleManager.getInstance().addLocalizableWeakReference(this);
            // If no content is registered under the cache id yet, a map-based cache is added, and
            // it is then fetched through getCacheContent.
            if (getCacheContent() == null)
                Application.getApplicationCache().addCacheContent(
                        getCacheID(),
                        new MapBasedCacheContent<String, CollationKey>(MapBasedCacheContent.Type.DEFAULT));
            collationKeyCache = getCacheContent();
        }

        /** {@inheritDoc} */
        public void setModelIndex(final int index)
        {
            modelIndex = index;
        }

        /** {@inheritDoc} */
        public int getSize()
        {
            return flatList.size();
        }

        /** {@inheritDoc} */
        public TreeSelectionFieldTreePath getElementAt(final int index)
        {
            TreeDataNode v = flatList.get(index);
            // The index refers to the current list order, so the element at a given index changes
            // after each sort.
            return new TreeSelectionFieldTreePath(modelIndex, pathsByNode.get(v));
        }

        public void clear()
        {
            // Empties both the list and the path map; the sorted flag keeps its current value.
            pathsByNode.clear();
            flatList.clear();
        }

        public void sortElements()
        {
            if (!sorted)
            {
                // Sorts by the collation key of each node's name, formatted in the current data
                // format context and collated by the translation service's collator.
                // Collections.sort is stable, so nodes with equal names keep their relative order.
                // For example, names b, a, c become a, b, c.
                final DataFormatContext dfc = BaseLocaleManager.getDataFormatContext();
                final Collator coll = UILocaleManager.getTranslationService().getCollator();

                Comparator<TreeDataNode> comparator =
                        (o1, o2) -> collationKeyOf(o1, dfc, coll)
                                .compareTo(collationKeyOf(o2, dfc, coll));

                Collections.sort(flatList, comparator);

                sorted = true;
            }
        }

        public void addToFlatList(TreePath treePath)
        {
            // A node already present in pathsByNode is ignored, so re-adding a subtree never
            // duplicates entries. A node the validator rejects is neither listed nor remembered,
            // so a later add checks it again.
            TreeDataNode n = (TreeDataNode) treePath.getLastPathComponent();
            if (!pathsByNode.containsKey(n))
            {
                try
                {
                    selectionValidator.checkSelection(n);
                    appendNode(n);
                    pathsByNode.put(n, treePath);
                }
                catch (SelectionException se) { /* nodes that fail validation are not listed */ }
            }
        }

        /** {@inheritDoc} */
        public void preLocaleChanged() { collationKeyCache.clear(); }

        /** {@inheritDoc} */
        public void localeChanged() { sorted = false; }

        /** {@inheritDoc} */
        public void remove(TreeDataNode treeDataNode)
        {
            // Collects the node and its listed descendants, removing their paths along the way,
            // then drops them from the list in one pass. removeAll keeps the order of the
            // remaining nodes, so the sorted flag does not change.
            final Set<TreeDataNode> removed = new HashSet<TreeDataNode>();

            collectRemoved(treeDataNode, removed);
            flatList.removeAll(removed);
        }

        public void add(TreeDataNode treeDataNode)
        {
            // Children are added before the node itself, depth first. Any append marks the list
            // unsorted, so this order has no effect once sortElements runs.
            if (treeDataNode.getChildCount() != 0)
                treeDataNode.getChildren().forEach(this::add);

            addToFlatList(new TreePath(treeDataNode.getPathToRoot()));
        }

        public CacheID getCacheID()
        {
            return cacheId;
        }

        private void appendNode(TreeDataNode n)
        {
            flatList.add(n); // Append node to end of list because it will be re-sorted later anyway.
            sorted = false;  // Marks the flat list for re-sorting.
        }

        private void collectRemoved(TreeDataNode node, Set<TreeDataNode> removedNodes)
        {
            if (node.getChildCount() != 0)
                node.getChildren().forEach(n -> collectRemoved(n, removedNodes));

            if (pathsByNode.containsKey(node))
            {
                pathsByNode.remove(node);
                removedNodes.add(node);
            }
        }

        private CollationKey collationKeyOf(TreeDataNode tdn, DataFormatContext dfc, Collator coll)
        {
            // Keys are cached by formatted name rather than by node, so nodes that share a name
            // share one key. preLocaleChanged empties the cache, because a new collator produces
            // different keys.
            final String name = tdn.getNameData().format(dfc).toString();
            CollationKey collationKey = collationKeyCache.get(name);
            if (collationKey == null)
            {
                collationKey = coll.getCollationKey(name);
                collationKeyCache.put(name, collationKey);
            }
            return collationKey;
        }

        /**
         * Compares two {@link OrganisationElementTreeDataNode organisation element
         * treedatanodes}. Instances of this class maintain a cache of rank information for tree
         * data nodes.
         */
        public static class ConsolidatableComparator implements Comparator<OrganisationElementTreeDataNode>
        {
            /**
             * Maps each node to its rank among its siblings. childIndex fills it one parent at a
             * time, and clearCache empties it after every model update.
             */
            private final Map<TreeDataNode, Integer> indexCache = new HashMap<TreeDataNode, Integer>();

            @Override
            public int compare(OrganisationElementTreeDataNode identifiableView1,
                               OrganisationElementTreeDataNode identifiableView2)
            {
                if (identifiableView1 == identifiableView2)
                {
                    return 0;
                }

                // If either node is a subtotal, the two nodes' raw positions within their own
                // parents are compared. This keeps a subtotal at its position among its siblings.
                if ((identifiableView1 instanceof OrganisationSubTotalTreeDataNode) ||
                    (identifiableView2 instanceof OrganisationSubTotalTreeDataNode))
                {
                    final TreeDataNode parent1 = identifiableView1.getParent();
                    final TreeDataNode parent2 = identifiableView2.getParent();

                    assert (parent1 != null && parent2 != null);

                    return parent1.getIndexOfChild(identifiableView1) - parent2.getIndexOfChild(identifiableView2);
                }

                // Otherwise nodes are ranked by the number of subtotals that precede them among
                // their siblings, and equal ranks are ordered by a locale-aware comparison of
                // toString. For example, children A, S1 (subtotal), B, C get ranks A=0, B=1, C=1,
                // so A sorts first and B and C are ordered by name.
                final int index1 = childIndex(identifiableView1);
                final int index2 = childIndex(identifiableView2);

                if (index1 == index2)
                    return BaseLocaleManager.compareStrings(identifiableView1.toString(), identifiableView2.toString());
                else
                    return index1 - index2;
            }

            /**
             * Clears the internal rank cache. This should be called when the structure of the underlying
             * {@link DataModel} has been changed.
             */
            public void clearCache()
            {
                indexCache.clear();
            }

            private int childIndex(final OrganisationElementTreeDataNode organisationElementTreeDataNode)
            {
                // A cache miss ranks all siblings of the node at once, so later lookups of any of
                // those siblings hit the cache.
                final Integer cachedValue = indexCache.get(organisationElementTreeDataNode);

                if (cachedValue != null) return (cachedValue.intValue());

                final TreeDataNode parent = organisationElementTreeDataNode.getParent();
                assert (parent != null);

                int index = 0;

                for (int i = 0; i < parent.getChildCount(); i++)
                {
                    final TreeDataNode node = parent.getChild(i);
                    indexCache.put(node, index);
                    if (node instanceof OrganisationSubTotalTreeDataNode)
                    {
                        index++;
                    }
                }

                // The node can still be absent only if its parent's child list does not contain
                // it; that case throws.
                final Integer value = indexCache.get(organisationElementTreeDataNode);

                if (value == null) // childIndex couldn't be determined for some reason.
                    throw new IllegalStateException(organisationElementTreeDataNode +
                                                    " not child of " +
                                                    parent);

                return value.intValue();
            }
        }
    }
}
