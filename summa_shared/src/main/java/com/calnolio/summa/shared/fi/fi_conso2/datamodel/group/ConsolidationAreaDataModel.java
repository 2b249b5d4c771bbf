/*
 * Keeps a tree of consolidation nodes and answers lookups for groups, consolidation areas and a
 * group's two root folders, each match decided by comparing a node's delegate class string.
 * Lookups by objectID or URIPath go through getConsolidatable, then either accept the node only if
 * it has the group class or climb its parents to the nearest consolidation area.
 * executeUpdateOperation lets the superclass apply an update first and then keeps the objectID
 * registry in step with the resulting event.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.group;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.AbstractFinancialAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeSet;

import ln.base_data.permission.Permission;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adapted DataModel
 */
public class ConsolidationAreaDataModel extends AbstractFinancialAreaDataModel {

    /**
     * Creates a new {@link ConsolidationAreaDataModel} object containing the given root nodes. Simple, recursive model.
     *
     * @param creatorInformation {@link DataModelGeneratorParameter}
     * @param rootNode           The root view of the data model.
     */
    public ConsolidationAreaDataModel(DataModelGeneratorParameter creatorInformation, ConsolidatableElementTreeDataNode rootNode) {
        super(creatorInformation, rootNode);
        // The superclass is built first, then the root is registered through addToDataModel so
        // lookups by objectID can find it.
        this.addToDataModel(rootNode);
    }

    /**
     * Returns the consolidation area enclosing the node with this objectID, or the node itself if
     * it is one; null when the id is unknown or no ancestor matches.
     */
    public @Nullable ConsolidatableElementTreeDataNode getConsolidationArea(long objectID) {
        return findConsolidationArea(getConsolidatable(objectID));
    }

    public @Nullable ConsolidatableElementTreeDataNode getConsolidationArea(URIPath uriPath) {
        return findConsolidationArea(getConsolidatable(uriPath));
    }

    /**
     * Returns the node only when it is itself a group; unlike getConsolidationArea, it does not
     * climb to ancestors.
     */
    public @Nullable ConsolidatableElementTreeDataNode getGroup(long objectID) {
        return asGroup(getConsolidatable(objectID));
    }

    public @Nullable ConsolidatableElementTreeDataNode getGroup(URIPath uriPath) {
        return asGroup(getConsolidatable(uriPath));
    }

    /**
     * Expects the group's child at index 0 to be the consolidation dimension folder; the child is
     * looked up again by objectID, and a failed lookup or any other delegate class throws
     * IllegalStateException.
     */
    public @NotNull ConsolidatableElementTreeDataNode getConsolidationDimensionRootFolder(@NotNull ConsolidatableElementTreeDataNode group) {
        ConsolidatableElementTreeDataNode consolidationDimensionRootFolder = getConsolidatable(group.getChild(0).getObjectID());
        if (consolidationDimensionRootFolder == null) {
            throw new IllegalStateException("The Group '" + group.getName() + "' musst have at least one consolidation dimension root folder!");
        }
        if (!Util.equals(consolidationDimensionRootFolder.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder")) {
            throw new IllegalStateException("snh: invalid class: " + consolidationDimensionRootFolder.getDelegateClass());
        }
        return consolidationDimensionRootFolder;
    }

    /**
     * Same contract as getConsolidationDimensionRootFolder, but for the child at index 1 and the
     * consolidation area folder class.
     */
    public @NotNull ConsolidatableElementTreeDataNode getConsolidationAreaRootFolder(@NotNull ConsolidatableElementTreeDataNode group) {
        ConsolidatableElementTreeDataNode consolidationAreaRootFolder = getConsolidatable(group.getChild(1).getObjectID());
        if (consolidationAreaRootFolder == null) {
            throw new IllegalStateException("The Group '" + group.getName() + "' musst have at least one consolidation area root folder!");
        }
        if (!Util.equals(consolidationAreaRootFolder.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder")) {
            throw new IllegalStateException("snh: invalid class: " + consolidationAreaRootFolder.getDelegateClass());
        }
        return consolidationAreaRootFolder;
    }

    @Override
    public DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation update) {
        // The superclass applies the update first; the action type of the event it returns then
        // selects how the objectID registry is kept in step.
        var event = super.executeUpdateOperation(update);

        switch (event.getActionType()) {
            case 11: {
                this.addToDataModel((ConsolidatableElementTreeDataNode) event.getValue());
                break;
            }
            case 12: {
                this.removeFromDataModel((ConsolidatableElementTreeDataNode) event.getValue());
                break;
            }
            case 13: {
                var newNode = (TreeDataNode) event.getValue();
                // The registered node is not replaced: its parent, contents and children are
                // overwritten from the event's node, so holders of the stored instance see the
                // change. An objectID not yet registered is left alone.
                var storedNode = this.getConsolidatable(newNode.getObjectID());
                if (storedNode != null) {
                    storedNode.setParent(newNode.getParent());
                    storedNode.updateBy(newNode);
                    storedNode.setChildren(newNode.getChildren());
                }
            }
        }
        return event;
    }

    public boolean existConsolidationAreas() {
        // Builds the full set of areas only to test emptiness, so each call walks the whole tree.
        return !getConsolidationAreas().isEmpty();
    }

    public Set<TreeDataNode> getConsolidationAreas() {
        // A LinkedHashSet keeps areas in the order ChildIterator yields them from the root and
        // drops repeats.
        var consolidationAreas = new LinkedHashSet<TreeDataNode>();
        TreeDataNode.ChildIterator iter = new TreeDataNode.ChildIterator(this.getRoot());
        while (iter.hasNext()) {
            TreeDataNode node = iter.next();
            if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea")) {
                consolidationAreas.add(node);
            }
        }
        return consolidationAreas;
    }

    public Permission createPermission(long objectID, boolean includeInstances) {
        // Shortcut that always includes subtrees.
        return createPermission(objectID, includeInstances, true);
    }

    @Override
    public Permission createPermission(long objectID, boolean includeInstances, boolean includeSubTrees) {
        return SummaPermissions.createConsolidationAreaAccessPermission(objectID, includeInstances, includeSubTrees);
    }

    private ConsolidatableElementTreeDataNode asGroup(TreeDataNode node) {
        if (node != null && Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup")) {
            return (ConsolidatableElementTreeDataNode) node;
        } else {
            return null;
        }
    }

    private ConsolidatableElementTreeDataNode findConsolidationArea(ConsolidatableElementTreeDataNode node) {
        // Climbs parent links until a consolidation area is reached and returns null once the root
        // is passed without a match; the cast assumes every parent is a
        // ConsolidatableElementTreeDataNode.
        while (node != null && !Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea")) {
            node = (ConsolidatableElementTreeDataNode) node.getParent();
        }
        return node;
    }

    public Collection<IdentifiableView> findAllGroups() {
        // TreeSet orders groups by the views' natural ordering and keeps only one of any that
        // compare as equal.
        var groups = new TreeSet<IdentifiableView>();
        // Scans every registered node rather than walking the tree, skipping null map values.
        for (var consolidatable: getObjectIDToConsolidatableMap().values()){
            if (consolidatable != null && Util.equals(consolidatable.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup")) {
                groups.add(consolidatable);
            }
        }
        return groups;
    }
}
