package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelGroupTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.identifier.OID;
import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree model of valuation levels. Two lookup maps, by object ID and by URI path, are kept in step
 * with the tree on construction, deserialization and update operations.
 */
public final class ValuationLevelTreeDataModel  extends TreeDataModel {

    public enum Include {
        VALUATION_LEVEL_GROUPS,
        DELTA_VALUATION_LEVELS
    }

    /**
     * Transient and not serialized; readObject creates both maps again.
     */
    private transient Map<URIPath, TreeDataNode> nodesByUriPath = new HashMap<URIPath, TreeDataNode>();
    private transient Map<Long, TreeDataNode> nodesByObjectID = new HashMap<Long, TreeDataNode>();


    public ValuationLevelTreeDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode rootElement) {
        super(dataModelGeneratorParameter, rootElement);
        // This must run after super so that getRoot() is available. Each node is registered as
        // returned by stripToTreeDataNode.
        registerTreeNodes(getRoot());
    }

    /**
     * Returns a list containing all valuation level tree data nodes in this model.
     *
     * @param includes the object types to include
     * @return a list containing all valuation level tree data nodes in this model, never {@code null}
     */
    @NotNull
    public List<ValuationLevelTreeDataNode> createValuationLevelList(@NotNull Include... includes) {
        // With no includes the result is always empty, because a node is added only when its flag
        // is set.
        List<Include> includeList = Arrays.asList(includes);
        final boolean includeGroups = includeList.contains(Include.VALUATION_LEVEL_GROUPS);
        final boolean includeDeltas = includeList.contains(Include.DELTA_VALUATION_LEVELS);

        List<ValuationLevelTreeDataNode> valuationLevelList = new ArrayList<>();
        collectValuationLevels(getRoot(), valuationLevelList, includeGroups, includeDeltas);
        return valuationLevelList;
    }

    /**
     * Returns the existing tree data node with the given object ID, or {@code null}
     *
     * @param objectID the object ID to search for
     * @return the existing tree data node with the given object ID, or {@code null}
     */
    @Nullable
    public TreeDataNode getValuationLevelOrFolder(long objectID) {
        return nodesByObjectID.get(objectID);
    }

    /**
     * Returns the existing tree data node with the given URI path, or {@code null}
     *
     * @param uriPath the URI path to search for
     * @return the existing tree data node with the given URI path, or {@code null}
     */
    @Nullable
    public TreeDataNode getValuationLevelOrFolder(URIPath uriPath) {
        return nodesByUriPath.get(uriPath);
    }

    /**
     * Returns the existing tree data node that is identified by the given data, or {@code null}
     *
     * @param data the data that identifies the tree data node
     * @return the existing tree data node that is identified by the given data, or {@code null}
     * @throws IllegalArgumentException if the data is neither an ID nor a URI path
     */
    public TreeDataNode getValuationLevelOrFolder(Data data) {
        // Null data throws NullPointerException at data.getClass().
        if (data instanceof URIPath) {
            return getValuationLevelOrFolder((URIPath) data);
        } else if (data instanceof OID) {
            return getValuationLevelOrFolder(((OID) data).longValue());
        } else {
            throw new IllegalArgumentException("Unknown type " + data.getClass());
        }
    }

    /**
     * Replicates the given update operation and registers/unregisters tree nodes
     *
     * @param updateOperation the update operation to replicate
     * @return the data model event describing the update
     */
    @Override
    public DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation updateOperation) {
        // The update is applied first, and the maps are then adjusted from the event value. Action
        // type 11 registers the node and its whole subtree. Action type 12 removes the node and
        // its whole subtree. The value is cast for every event type, including
        // ignored ones.
        DataModelEvent dataModelEvent = super.executeUpdateOperation(updateOperation);
        TreeDataNode treeDataNode = (TreeDataNode) dataModelEvent.getValue();
        switch (dataModelEvent.getActionType()) {
        case 11:
            registerSubtree(treeDataNode);
            break;
        case 12:
            TreeDataNode.createTreeIterator(treeDataNode).forEachRemaining(this::unregisterNode);
            break;
        default:
            // ignore
            break;
        }
        return dataModelEvent;
    }

    @Nullable
    public ValuationLevelTreeDataNode getDefaultBookingValuationLevel(@NotNull BooleanSupplier allowSYSBookingLevels) {
        Predicate<TreeDataNode> predicate = createBookingLevelPredicate(allowSYSBookingLevels);

        // Searches only below the first representant of 1127 and returns the first match in tree
        // order, or null.
        return findFirstMatch(getDeltaRepresentant(), predicate);
    }

    @NotNull
    private Predicate<TreeDataNode> createBookingLevelPredicate(@NotNull BooleanSupplier allowSYSBookingLevels) {
        return treeDataNode -> {
            if (treeDataNode instanceof ValuationLevelTreeDataNode) {
                ValuationLevelTreeDataNode vlTDN = (ValuationLevelTreeDataNode) treeDataNode;
                if (!vlTDN.isValuationLevelDelta()) {
                    return false;
                }
                if (vlTDN.isDefaultDataImportValuationLevel() && allowSYSBookingLevels.getAsBoolean()) {
                    return false;
                }
                if (!(SummaPermissions.isValuationLevelAccessPermissionGranted(treeDataNode, true))) {
                    return false;
                }
                return true;
            }
            return false;
        };
    }

    @Nullable
    public ValuationLevelTreeDataNode getDefaultDataImportValuationLevel() {
        return findFirstMatch(getDeltaRepresentant(),
                (treeDataNode) -> treeDataNode instanceof ValuationLevelTreeDataNode &&
                        ((ValuationLevelTreeDataNode) treeDataNode).isDefaultDataImportValuationLevel());
    }

    /**
     * Nodes match by delegate class name. The subtree under 1127 is searched first, and the one
     * under 1126 only if that finds nothing.
     */
    public ValuationLevelTreeDataNode getInitialDataImportValuationLevel() {
        Predicate<TreeDataNode> predicate = (treeDataNode) -> StringUtil.equalStrings(treeDataNode.getDelegateClass(),
                "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup") ||
                StringUtil.equalStrings(treeDataNode.getDelegateClass(),
                        "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta");

        ValuationLevelTreeDataNode valuationLevelDeltaTDN = findFirstMatch(getDeltaRepresentant(), predicate);
        if (valuationLevelDeltaTDN != null) {
            return valuationLevelDeltaTDN;
        }
        return findFirstMatch(getActualRepresentant(), predicate);
    }

    public Iterator<ValuationLevelGroupTreeDataNode> getAllValuationLevelGroups() {
        // Only groups below the representant of 1126 are returned. The mapper yields null for
        // every other node.
        return IteratorUtil.getTypeFilterIterator(
                TreeDataNode.createTreeIterator(getActualRepresentant()),
                (node) -> node instanceof ValuationLevelGroupTreeDataNode ? (ValuationLevelGroupTreeDataNode) node : null);
    }

    public Iterator<ValuationLevelGroupTreeDataNode> getAllValuationLevelGroupsForValuationLevel(ValuationLevelTreeDataNode valuationLevel) {
        // Filters lazily, keeping the groups that contain the given level.
        return IteratorUtil.getFilterIterator(getAllValuationLevelGroups(), (valuationLevelGroup) ->
            valuationLevelGroup.containsValuationLevel(valuationLevel));
    }

    /* private helper */

    /**
     * Recursively collects all valuation level nodes as specified.
     *
     * @param treeDataNode the valuation level model to be scanned
     * @param valuationLevelList the valuation level list to be filled with valuation level nodes
     * @param includeGroups if {@code true}, valuation level groups are included
     * @param includeDeltas if {@code true}, valuation level deltas are included
     */
    private void collectValuationLevels(TreeDataNode treeDataNode, List<ValuationLevelTreeDataNode> valuationLevelList, boolean includeGroups, boolean includeDeltas) {
        // A node that is added ends the descent, so its children are not visited. A valuation
        // level that is not included still has its children searched.
        if (treeDataNode instanceof ValuationLevelTreeDataNode) {
            ValuationLevelTreeDataNode valuationLevelTreeDataNode = (ValuationLevelTreeDataNode) treeDataNode;
            if (valuationLevelTreeDataNode.isValuationLevelDelta() && includeDeltas || valuationLevelTreeDataNode.isValuationLevelGroup() && includeGroups) {
                valuationLevelList.add(valuationLevelTreeDataNode);
                return;
            }
        }

        // skip the subtree under node 1126 without groups and under node 1127 without deltas
        if (treeDataNode.getObjectID() == 1126L && !includeGroups ||
                treeDataNode.getObjectID() == 1127L && !includeDeltas) {
            return;
        }
        for (TreeDataNode treeDataNodeChild : treeDataNode.getChildren()) {
            collectValuationLevels(treeDataNodeChild, valuationLevelList, includeGroups, includeDeltas);
        }
    }


    /* serialization and node lookup maps */

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
        // This must come first so the root is restored before the maps are rebuilt. Transient
        // fields arrive null, hence the new maps.
        s.defaultReadObject();

        // create empty hash maps
        nodesByUriPath = new HashMap<URIPath, TreeDataNode>();
        nodesByObjectID = new HashMap<Long, TreeDataNode>();

        // register tree nodes
        registerSubtree(getRoot());
    }

    private void registerNode(TreeDataNode treeDataNode) {
        // A later node with the same ID or path replaces the earlier entry.
        nodesByObjectID.put(treeDataNode.getObjectID(), treeDataNode);
        nodesByUriPath.put(treeDataNode.getUriPath(), treeDataNode);
    }

    private void unregisterNode(TreeDataNode treeDataNode) {
        nodesByObjectID.remove(treeDataNode.getObjectID());
        // Removal is by key only, so an entry put there by another node with the same key is
        // removed as well.
        nodesByUriPath.remove(treeDataNode.getUriPath());
    }

    private void registerSubtree(TreeDataNode treeDataNode) {
        // insert current node
        registerNode(treeDataNode);
        // insert all child nodes
        for (TreeDataNode child : treeDataNode.getChildren()) {
            registerSubtree(child);
        }
    }

    private void registerTreeNodes(TreeDataNode node) {
        registerNode(node.stripToTreeDataNode());
        node.getChildren().forEach(this::registerTreeNodes);
    }

    /* helpers */

    @Nullable
    private <T extends TreeDataNode> T findFirstMatch(@NotNull TreeDataNode treeDataNode, @NotNull Predicate<TreeDataNode> predicate) {
        Iterator<TreeDataNode> treeDataNodeIterator = TreeDataNode.createTreeIterator(treeDataNode);
        // The stream is lazy, so iteration stops at the first match.
        Optional<TreeDataNode> firstTreeDataNode = IteratorUtil.buildStream(treeDataNodeIterator).filter(predicate).findFirst();

        if (firstTreeDataNode.isPresent()) {
            // Unchecked cast: a node of the wrong type shows up only as a ClassCastException at
            // the caller's assignment.
            @SuppressWarnings("unchecked")
            T firstTreeDataNodeCast = (T) firstTreeDataNode.get();
            return firstTreeDataNodeCast;
        }

        return null;
    }

    private TreeDataNode getActualRepresentant() {
        return getRoot().searchFirstRepresentant(1126L);
    }

    private TreeDataNode getDeltaRepresentant() {
        return getRoot().searchFirstRepresentant(1127L);
    }
}
