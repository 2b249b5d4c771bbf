package com.calnolio.summa.shared.fi.fi_currency2.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DefaultFolderDataModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implementation for a tree data model that allow efficient access to tree data nodes by
 * their object ID or URI path.
 */
public class CurrencyTreeDataModel extends DefaultFolderDataModel {

    /**
     * Map for an efficient access to the nodes with respect to their oid.
     */
    protected final Map<Long, TreeDataNode> objectIDToCurrencyElementMap = new HashMap<>();
    /**
     * Map for an efficient access to the nodes with respect to their URI path.
     */
    protected final Map<URIPath, TreeDataNode> uriPathToCurrencyElementMap = new HashMap<>();

    public CurrencyTreeDataModel(final DataModelGeneratorParameter generatorParameter,
                                 final TreeDataNode root) {
        super(generatorParameter, root);
        // The root and every descendant present at construction are indexed here. The lookups
        // below only read the maps, so a node that is not indexed here or by an update cannot be
        // found.
        indexNode(root);
    }

    @Override
    public DataModelEvent executeUpdateOperation(final AbstractDataModelUpdate.UpdateOperation updateOperation) {
        // The superclass applies the update first. The maps are then aligned with the event it
        // returns, and that same event is passed back to the caller.
        final DataModelEvent event = super.executeUpdateOperation(updateOperation);
        switch (event.getActionType()) {
            case 11: {
                // node added
                final TreeDataNode newNode = (TreeDataNode) event.getValue();
                // If the OID is already indexed, the whole subtree is skipped. The earlier
                // instance stays in both maps, and children new to it are not indexed.
                if (!containsKey(newNode.getObjectID())) {
                    indexNode(newNode);
                }
                break;
            }
            // Removal drops the node and its descendants from both maps.
            case 12: {
                // node removed
                removeFromDataModel((TreeDataNode) event.getValue());
                break;
            }
            case 13: {
                // node changed
                final TreeDataNode changedNode = (TreeDataNode) event.getValue();
                // Changes for an OID that is not indexed are ignored. The indexed instance is
                // updated in place, so existing references to it see the change. The children it
                // takes over are not added to the maps.
                final TreeDataNode existingNode = getCurrencyElement(changedNode.getObjectID());
                if (existingNode != null) {
                    existingNode.updateBy(changedNode);
                    existingNode.setChildren(changedNode.getChildren());
                }
                break;
            }
            default:
                // nothing
        }
        return event;
    }

    /**
     * Get a tree node from the DataModel via it's OID value.
     *
     * @param oid the OID value of this node
     * @return the desired TreeDataNode, if it's not in the DataModel null
     */
    @Nullable
    public TreeDataNode getCurrencyElement(final long oid) {
        // The root is answered directly rather than from the map, so it is always found by its own
        // OID.
        if (oid != getRoot().getObjectID()) {
            return objectIDToCurrencyElementMap.get(oid);
        } else {
            return getRoot();
        }
    }

    /**
     * Get a tree node from the DataModel via it's URIPath.
     *
     * @param uriPath the URIPath of this node
     * @return the desired TreeDataNode, if there is no node with the given URIPath null
     */
    @Nullable
    public TreeDataNode getCurrencyElement(final URIPath uriPath) {
        // uriPath must not be null, because equals is called on it. The root is answered directly.
        if (!uriPath.equals(getRoot().getUriPath())) {
            return uriPathToCurrencyElementMap.get(uriPath);
        } else {
            return getRoot();
        }
    }

    /**
     * Returns the tree data node for the given data. If the given data is an OID or a URIPath, the key is
     * resolved to the according tree data node.
     *
     * @param data may be an OID or URIPath
     * @return the tree data node or null if no node could be resolved for the given data
     * @throws IllegalArgumentException if the given value type is not supported.
     * @see #getCurrencyElement(URIPath)
     * @see #getCurrencyElement(long)
     */
    @Nullable
    public TreeDataNode getCurrencyElement(final Data data) {
        // A null argument matches neither type and reaches the throw, where getClass() raises a
        // NullPointerException instead.
        if (data instanceof URIPath) {
            return getCurrencyElement((URIPath) data);
        }

        if (data instanceof OID) {
            return getCurrencyElement(((OID) data).longValue());
        }

        throw new IllegalArgumentException("Unknown type " + data.getClass());
    }

    /**
     * Get a tree node from the DataModel via it's OID value.
     * ATTENTION: this method returns a not-null value always.
     *
     * @param oid the object ID
     * @return the desired TreeDataNode
     * @throws IllegalStateException if the tree data node was not resolved for the given oid.
     */
    @NotNull
    public TreeDataNode getCurrencyElementThrowException(final long oid) {
        final TreeDataNode treeDataNode = getCurrencyElement(oid);
        if (treeDataNode == null) {
            throw new IllegalStateException("no node for OID " + oid + " found");
        }
        return treeDataNode;
    }

    /**
     * Returns true if there is a TreeDataNode that belongs to the given oid.
     *
     * @param decisionTreeNodeOID the oid key.
     * @return true if there is a tree data node for the given oid; false otherwise
     */
    public boolean containsKey(final long decisionTreeNodeOID) {
        return objectIDToCurrencyElementMap.containsKey(decisionTreeNodeOID);
    }

    /**
     * Recursively index the TreeDataNode and all of its child nodes
     */
    private void indexNode(final TreeDataNode node) {
        // Later puts overwrite earlier ones. A second node with the same OID or URI path replaces
        // the first in that map. Recursion depth equals tree depth.
        objectIDToCurrencyElementMap.put(node.getObjectID(), node);
        uriPathToCurrencyElementMap.put(node.getUriPath(), node);

        // The double cast changes only the static element type. A child of another type fails with
        // a ClassCastException in this loop.
        for (final TreeDataNode child : (List<TreeDataNode>) (List) node.getChildren()) {
            indexNode(child);
        }
    }

    /**
     * The node and all of its descendants are removed. The keys are read from the nodes as they are now.
     */
    public void removeFromDataModel(final TreeDataNode node) {
        TreeDataNode.createTreeIterator(node).forEachRemaining(removed -> {
            objectIDToCurrencyElementMap.remove(removed.getObjectID());
            uriPathToCurrencyElementMap.remove(removed.getUriPath());
        });
    }

}
