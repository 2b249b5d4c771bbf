package com.calnolio.summa.shared.fi.fi_conso2.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.permission.Permission;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractFinancialAreaDataModel extends TreeDataModel {

    /**
     * Both indexes are filled and emptied together for every node in an added or removed subtree,
     * so a node is either in both maps or in neither.
     */
    private final Map<Long, ConsolidatableElementTreeDataNode> nodesByObjectID = new HashMap<>();
    private final Map<URIPath, ConsolidatableElementTreeDataNode> nodesByUriPath = new HashMap<>();

    protected AbstractFinancialAreaDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode root) {
        super(dataModelGeneratorParameter, root);
    }

    public abstract Permission createPermission(long objectID, boolean deletable, boolean expandable);

    /* Getter and add/remover for the Nodes/Elements */

    /** Returns the node with given objectID if it exists in this DataModel, null otherwise.
     * @param objectID the  objectID of the element, whose reference is desired
     * @return The System element or null if an element can not be found with the input object id
     */
    @Nullable
    public ConsolidatableElementTreeDataNode getConsolidatable(long objectID) {
        // The root is matched before the index is consulted, so the root is found by ID even if it
        // was never added to the map. The cast throws ClassCastException if the root is not a
        // ConsolidatableElementTreeDataNode.
        TreeDataNode root = getRoot();
        return objectID == root.getObjectID() ? (ConsolidatableElementTreeDataNode) root : nodesByObjectID.get(objectID);
    }

    /**
     * @return The node with given uriPath if it exists in this DataModel, null otherwise
     */
    @Nullable
    public ConsolidatableElementTreeDataNode getConsolidatable(URIPath uriPath) {
        TreeDataNode root = getRoot();
        return Util.equals(uriPath, root.getUriPath()) ? (ConsolidatableElementTreeDataNode) root : nodesByUriPath.get(uriPath);
    }

    /**
     * @return The node with given uriPath or objectID if it exists in this DataModel, null otherwise
     */
    public ConsolidatableElementTreeDataNode getConsolidatable(Data data) {
        // Only URIPath and OID are accepted. A null argument fails both instanceof checks and then
        // throws NullPointerException at data.getClass(), not IllegalArgumentException.
        if (data instanceof URIPath) {
            return getConsolidatable((URIPath) data);
        } else if (data instanceof OID) {
            return getConsolidatable(((OID) data).longValue());
        } else {
            throw new IllegalArgumentException("Unknow type " + data.getClass().getName());
        }
    }

    @Override
    public TreeDataNode getTreeDataNodeForOID(long objectID) {
        // Consults only the object ID index, without the root check made in
        // getConsolidatable(long).
        return nodesByObjectID.get(objectID);
    }

    public void addToDataModel(ConsolidatableElementTreeDataNode newNode) {
        // The duplicate check covers only the subtree's top node. A descendant whose ID or URI
        // path is already indexed silently replaces the existing map entry.
        if (containsKey(newNode.getObjectID())) {
            throw new IllegalArgumentException("The Element " + newNode.getName() + " exists already in the dataModel and cannot be added again!");
        }

        // Every node the tree iterator yields is cast to ConsolidatableElementTreeDataNode, so a
        // node of another type throws ClassCastException after earlier nodes were already indexed.
        IteratorUtil.buildStream(TreeDataNode.createTreeIterator(newNode)).forEach(
                treeDataNode -> {
                    nodesByObjectID.put(treeDataNode.getObjectID(), (ConsolidatableElementTreeDataNode) treeDataNode);
                    nodesByUriPath.put(treeDataNode.getUriPath(), (ConsolidatableElementTreeDataNode) treeDataNode);
                }
        );
    }

    public void removeFromDataModel(ConsolidatableElementTreeDataNode nodeToRemove) {
        // Only the top node must be present; descendants missing from the indexes are ignored by
        // Map.remove.
        if (!containsKey(nodeToRemove.getObjectID())) {
            throw new IllegalArgumentException("The Element " + nodeToRemove.getName() + " does not exist in the dataModel!");
        }

        IteratorUtil.buildStream(TreeDataNode.createTreeIterator(nodeToRemove)).forEach(
                treeDataNode -> {
                    nodesByObjectID.remove(treeDataNode.getObjectID());
                    nodesByUriPath.remove(treeDataNode.getUriPath());
                }
        );
    }

    public boolean containsKey(long objectID) {
        return nodesByObjectID.containsKey(objectID);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it are not reflected in the
     * URI path index.
     */
    protected final Map<Long, ConsolidatableElementTreeDataNode> getObjectIDToConsolidatableMap() {
        return nodesByObjectID;
    }
}
