/*
 * Keeps the accounting-area tree together with the object-ID and URI-path indexes inherited from
 * AbstractFinancialAreaDataModel. Each update operation is first run by the superclass and then
 * mirrored into those indexes according to the event's action type. The reading methods find areas
 * by walking from the root and comparing each node's delegate class name with fixed persistent
 * class names. AccountingAreaElementMetaData holds the same names, so renaming one side breaks the
 * matching.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.AbstractDataModelUpdate;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.AbstractFinancialAreaDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import ln.base_data.permission.Permission;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

public class AccountingAreaDataModel extends AbstractFinancialAreaDataModel {
    /**
     * Static, so a single comparator and its cache are shared by every instance of this model;
     * executeUpdateOperation clears that cache after each update.
     */
    public static final ConsolidatableComparator CONSOLIDATABLE_COMPARATOR = new ConsolidatableComparator();

    public AccountingAreaDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, ConsolidatableElementTreeDataNode root) {
        super(dataModelGeneratorParameter, root);
        // Indexes the initial tree; without this, getTreeDataNodeForOID and the non-root lookups
        // would find nothing until the first add event.
        addToDataModel(root);
    }

    @Override
    public DataModelEvent executeUpdateOperation(AbstractDataModelUpdate.UpdateOperation updateOperation) {
        DataModelEvent event = super.executeUpdateOperation(updateOperation);
        // Cleared on every operation, whatever its action type, before the indexes are touched.
        CONSOLIDATABLE_COMPARATOR.clearCache();
        ConsolidatableElementTreeDataNode realTDN;
        switch (event.getActionType()) {
            // Action type 11 indexes the added subtree; addToDataModel throws
            // IllegalArgumentException if that object ID is already indexed.
            case 11:
                addToDataModel((ConsolidatableElementTreeDataNode) event.getValue());
                break;
            // Action type 12 drops the subtree's index entries; removeFromDataModel throws
            // IllegalArgumentException if the object ID is not indexed.
            case 12:
                removeFromDataModel((ConsolidatableElementTreeDataNode) event.getValue());
                break;
            // Action type 13 copies the event's node into the indexed instance with the same
            // object ID, including its children list; an object ID that is not indexed is ignored.
            case 13:
                TreeDataNode getTDN = (TreeDataNode) event.getValue();
                realTDN = getConsolidatable(getTDN.getObjectID());
                if (realTDN != null) {
                    realTDN.updateBy(getTDN);
                    realTDN.setChildren(getTDN.getChildren());
                }
                break;
            // Any other action type leaves the indexes unchanged.
            default:
        }
        return event;
    }

    public Iterator<TreeDataNode> getConsolidatableIterator() {
        // A new iterator is created on each call, so callers never share a position.
        return new TreeDataNode.ChildIterator(this.getRoot());
    }

    public boolean existAccountingAreas(boolean includeAccountingArea, boolean includeConsolidationArea) {
        Set<IdentifiableView> accountingAreas = new HashSet<>();
        fillAccountingAreas(accountingAreas, includeAccountingArea, includeConsolidationArea);
        // Reuses the recursive walk. With both flags false no branch can add a node, so the result
        // is always false.
        return !accountingAreas.isEmpty();
    }

    public void fillAccountingAreas(final Collection<IdentifiableView> collection, final boolean includeAccountingArea, final boolean includeConsolidationArea) {
        // Results are added to the caller's collection, which may already hold entries; a node it
        // already contains is not added again.
        collectAccountingAreas(collection, includeAccountingArea, includeConsolidationArea, getRoot());
    }

    public AccountingAreaTreeDataNode getAccountingArea(final long objectID) {
        // Returns null when the object ID is unknown or the node found is not an
        // AccountingAreaTreeDataNode.
        return asAccountingArea(getConsolidatable(objectID));
    }

    public AccountingAreaTreeDataNode getAccountingArea(final URIPath uriPath) {
        return asAccountingArea(getConsolidatable(uriPath));
    }

    public Permission createPermission(long objectId, boolean removeable) {
        // Expandable defaults to true.
        return createPermission(objectId, removeable, true);
    }

    @Override
    public Permission createPermission(long objectId, boolean removable, boolean expandable) {
        return SummaPermissions.createAccountingAreaAccessPermission(objectId, removable, expandable);
    }

    public int getAccountingAreaCount() {
        int accountingAreaCount = 0;
        TreeDataNode.ChildIterator iterator = new TreeDataNode.ChildIterator(getRoot());
        while (iterator.hasNext()) {
            TreeDataNode node = iterator.next();
            // Counts only plain accounting areas; consolidation accounting areas are left out
            // here, although getAccountingAreas includes them.
            if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea")) {
                accountingAreaCount++;
            }
        }
        return accountingAreaCount;
    }

    public Set<TreeDataNode> getAccountingAreas() {
        // LinkedHashSet keeps the iterator's order and ignores a node that is met twice.
        final Set<TreeDataNode> accountingAreas = new LinkedHashSet<>();
        final TreeDataNode.ChildIterator iterator = new TreeDataNode.ChildIterator(getRoot());
        while (iterator.hasNext()) {
            final TreeDataNode node = iterator.next();
            if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea") || Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea")) {
                accountingAreas.add(node);
            }
        }
        return accountingAreas;
    }

    private AccountingAreaTreeDataNode asAccountingArea(final TreeDataNode treeDataNode) {
        return treeDataNode instanceof AccountingAreaTreeDataNode ?
                (AccountingAreaTreeDataNode) treeDataNode : null;
    }

    private void collectAccountingAreas(final Collection<IdentifiableView> collection, final boolean includeAccountingArea, final boolean includeConsolidationArea, final TreeDataNode dataNode) {
        // Nodes with a negative object ID or the ID 1400 are only descended into and never
        // collected, whatever their delegate class, because this check comes first.
        if (dataNode.getObjectID() < 0 || dataNode.getObjectID() == 1400) {
            for (int i = 0; i < dataNode.getChildCount(); i++) {
                collectAccountingAreas(collection, includeAccountingArea, includeConsolidationArea, dataNode.getChild(i));
            }
        } else if (Util.equals(dataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder")) {
            // Folders are descended into, so areas nested at any folder depth are found.
            for (int i = 0; i < dataNode.getChildCount(); i++) {
                collectAccountingAreas(collection, includeAccountingArea, includeConsolidationArea, dataNode.getChild(i));
            }
        } else if (includeAccountingArea && Util.equals(dataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea") && !collection.contains(dataNode)) {
            // An added area's own children are not visited, and a node that matches no branch ends
            // the walk on its branch. Example: a root with ID -1 holding a folder that holds area
            // A yields A when includeAccountingArea is true, and nothing when it is false.
            collection.add(dataNode);
        } else if (includeConsolidationArea && Util.equals(dataNode.getDelegateClass(), "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea") && !collection.contains(dataNode)) {
            // Consolidation areas are taken only when includeConsolidationArea is set; the
            // contains check keeps duplicates out even of list collections.
            collection.add(dataNode);
        }
    }
}
