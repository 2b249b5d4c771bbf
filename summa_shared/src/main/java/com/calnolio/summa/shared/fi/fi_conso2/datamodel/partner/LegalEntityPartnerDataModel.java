/*
 * Keeps a partner tree model together with an index from object ID and URI path to each node, and
 * a cache of the value-provider nodes under each element. The constructor indexes the starting
 * tree. Every update first goes through the superclass, then the resulting event keeps the index
 * and the cache in step. getValueChildrenList reads the index and fills the cache lazily.
 * Additions and removals empty the cache.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.partner;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.MultipleMapDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerFolderTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerValueProviderTreeDataNode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;

public final class LegalEntityPartnerDataModel extends TreeDataModel {

    /**
     * Each node is stored under two keys, its object ID and its URI path, so both lookup overrides
     * read this one map.
     */
    private final MultipleMapDataModel<Object, LegalEntityPartnerElementTreeDataNode> nodeMap;
    /**
     * Filled on demand by getValueChildrenList; entries go stale once nodes are added or removed,
     * which is why those handlers clear it.
     */
    private final Map<LegalEntityPartnerElementTreeDataNode, List<LegalEntityPartnerValueProviderTreeDataNode>> valueChildrenCache = new UnifiedMap<>();

    public LegalEntityPartnerDataModel(final DataModelGeneratorParameter parameter,
            final TreeDataNode treeDataNode) {
        super(parameter, treeDataNode);
        // Must exist before indexSubtree runs, because indexing writes into it.
        this.nodeMap = new MultipleMapDataModel<>(new DataModelGeneratorParameter());
        indexSubtree(treeDataNode);
    }

    @Override
    public TreeDataNode getTreeDataNodeForOID(final long oid) {
        return this.nodeMap.get(oid);
    }

    @Override
    public TreeDataNode getTreeDataNodeForURIPath(final URIPath uriPath) {
        return this.nodeMap.get(uriPath);
    }

    @Override
    public DataModelEvent executeUpdateOperation(final AbstractDataModelUpdate.UpdateOperation dataModelUpdate) {
        // The superclass applies the change first, so the event seen here already reflects the new
        // tree; action types not listed leave the index and cache unchanged.
        final DataModelEvent dataModelEvent = super.executeUpdateOperation(dataModelUpdate);
        final int actionType = dataModelEvent.getActionType();
        switch (actionType) {
            case 11: // node added
                onNodeAdded(dataModelEvent);
                break;
            case 12: // nodes removed
                onNodesRemoved(dataModelEvent);
                break;
            case 13: // node updated
                onNodeUpdated(dataModelEvent);
                break;
            default:
                break;
        }
        return dataModelEvent;
    }

    /**
     * Gathers every value-provider node below the element with this OID, descending through
     * folders and skipping query items. For example, children [folder F holding A and B, query Q,
     * provider C] give [A, B, C] in child order.
     */
    public List<LegalEntityPartnerValueProviderTreeDataNode> getValueChildrenList(
            final long oid) {
        LegalEntityPartnerElementTreeDataNode elementNode = this.nodeMap.get(oid);

        // A query item has no value children of its own, so it is answered with the list for the
        // whole tree's root.
        if (elementNode instanceof LegalEntityPartnerItemTreeDataNode && ((LegalEntityPartnerItemTreeDataNode) elementNode).isQuery()) {
            elementNode = (LegalEntityPartnerElementTreeDataNode) getRoot();
        }

        final LegalEntityPartnerElementTreeDataNode finalElementNode = elementNode;
        // Keyed by node object, so folders reached during recursion are cached as well and reused
        // later.
        return valueChildrenCache.computeIfAbsent(finalElementNode, node ->
            node.getChildren().stream()
                    .filter(e ->
                            !(e instanceof LegalEntityPartnerItemTreeDataNode
                                    && ((LegalEntityPartnerItemTreeDataNode) e).isQuery())
                    ).flatMap(e -> {
                        if (e instanceof LegalEntityPartnerFolderTreeDataNode) {
                            return getValueChildrenList(e.getObjectID()).stream();
                        } else {
                            // Any child that is neither a query item nor a folder must be a
                            // value-provider node; otherwise this cast throws ClassCastException.
                            return Stream.of((LegalEntityPartnerValueProviderTreeDataNode) e);
                        }
                    }).collect(Collectors.toList())
        );
    }

    /**
     * Walks the given node and all its descendants and registers each under its OID and URI path;
     * every node must be a LegalEntityPartnerElementTreeDataNode or the cast fails.
     */
    private void indexSubtree(final TreeDataNode treeDataNode) {
        IteratorUtil.getTreeIterator(new Tree<TreeDataNode>() {
            @Override
            public TreeDataNode getRoot() {
                return treeDataNode;
            }

            @Override
            public Iterator<? extends TreeDataNode> getChildren(final TreeDataNode element) {
                return element.getChildren().iterator();
            }
        }).forEachRemaining(n -> this.nodeMap
                .putKeyValues((LegalEntityPartnerElementTreeDataNode) n, Arrays.asList(n.getObjectID(), n.getUriPath())));
    }

    private void onNodesRemoved(final DataModelEvent dataModelEvent) {
        final TreeDataNode removedTreeDataNode = (TreeDataNode) dataModelEvent.getValue();
        // Descendants are dropped from the index before the node itself, so no entry for the
        // removed branch remains under its OID.
        removedTreeDataNode.getChildren().forEach(this::removeSubtreeFromIndex);
        this.nodeMap.remove(removedTreeDataNode.getObjectID());
        // Cleared entirely because any cached list might include a removed node.
        valueChildrenCache.clear();
    }

    private void removeSubtreeFromIndex(final TreeDataNode treeDataNode) {
        treeDataNode.getChildren().forEach(this::removeSubtreeFromIndex);
        this.nodeMap.remove(treeDataNode.getObjectID());
    }

    private void onNodeAdded(final DataModelEvent dataModelEvent) {
        final TreeDataNode addedTreeDataNode = (TreeDataNode) dataModelEvent.getValue();
        // A node whose OID is already indexed is skipped as a whole, so its subtree is not walked
        // again here.
        if (!this.nodeMap.containsKey(addedTreeDataNode.getObjectID())) {
            indexSubtree(addedTreeDataNode);
        }
        // Cleared even when nothing new was indexed, since the parent's child list has changed.
        valueChildrenCache.clear();
    }

    private void onNodeUpdated(final DataModelEvent dataModelEvent) {
        final TreeDataNode updatedTreeDataNode = (TreeDataNode) dataModelEvent.getValue();
        final TreeDataNode treeDataNode = this.nodeMap.get(updatedTreeDataNode.getObjectID());
        if (treeDataNode != null) {
            // Copies the new state into the instance the index already holds, so both keys keep
            // pointing to one object; the cache is not cleared on updates.
            treeDataNode.updateBy(updatedTreeDataNode);
        }
    }
}
