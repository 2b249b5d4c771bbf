/*
 * Picks which detail-panel section to show for the node selected in the transaction-type tree, and
 * supplies the permission needed to edit its folders. getCurrentDPSectionClassList classifies the
 * node first by its Java type, then by its delegate class name and object ID, and hands anything
 * unmatched to the folder-element superclass. isCategoryWithoutGroups is part of that choice and
 * is public and static.
 */
package com.calnolio.summa.client.sections.transactiontype.controllers;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.sarah.client.sections.folder.FolderElementDetailPanelController;
import com.calnolio.summa.client.sections.transactiontype.dpsections.TransactionCategoryDPSection;
import com.calnolio.summa.client.sections.transactiontype.dpsections.TransactionGroupDPSection;
import com.calnolio.summa.client.sections.transactiontype.dpsections.TransactionTypeDPSection;
import com.calnolio.summa.client.sections.transactiontype.dpsections.TransactionTypeRootDPSection;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Collections;
import java.util.List;

import ln.base_data.permission.Permission;
import ln.base_util.Util;

/**
 * Shows a TransactionTypeDPSection, TransactionGroupDPSection, TransactionCategoryDPSection
 * or TransactionTypeRootDPSection for the selected TreeNode in the TreeTable.
 */
public class TransactionTypeDetailPanelController extends FolderElementDetailPanelController {

    @Override
    public List<Class<? extends DPSection>> getCurrentDPSectionClassList(Object currentObject) {
        // Transaction-type nodes are tested first, so they get the type section before any
        // delegate-class test runs.
        if (currentObject instanceof TransactionTypeTreeDataNode) {
            return Collections.singletonList(TransactionTypeDPSection.class);
        } else if (currentObject instanceof TreeDataNode) {
            TreeDataNode node = (TreeDataNode) currentObject;
            // A category with zero or one group child gets the group section, the same as a group
            // does. Only a category with two or more groups reaches the category branch below.
            if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")
                    || isCategoryWithoutGroups(node)) {
                return Collections.singletonList(TransactionGroupDPSection.class);
            } else if (Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) {
                return Collections.singletonList(TransactionCategoryDPSection.class);
            } else if (node.getObjectID() == 1500L) {
                return Collections.singletonList(TransactionTypeRootDPSection.class);
            }
        }
        return super.getCurrentDPSectionClassList(currentObject);
    }

    /**
     * The parent folder is ignored, so every folder needs the same modify permission.
     */
    protected Permission getFolderEditingPermission(Object parentFolder) {
        return SummaPermissions.TransactionTypePermissions.MODIFY_TRANSACTION_TYPES;
    }

    /**
     * Returns true for a category node with at most one direct child whose delegate class is the
     * group class. For example, children [group, type] give true and [group, group] give false. A
     * null node or a non-category node gives false.
     */
    public static boolean isCategoryWithoutGroups(TreeDataNode node) {
        if (node != null && Util.equals(node.getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory")) { 
            int groups = 0;
            for (int n = 0; n<node.getChildCount(); n++) {
                if (Util.equals(node.getChild(n).getDelegateClass(), "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup")) {
                    groups++;
                }
                // This check sits inside the loop, so the scan stops at the second group it finds.
                if (groups > 1) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
