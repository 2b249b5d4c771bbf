package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.WorkspaceLicenseFilteredDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.shared.SummaPermissions;

public class WorkspaceAccessFilteredDataModel extends WorkspaceLicenseFilteredDataModel {


    public WorkspaceAccessFilteredDataModel(
            DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode rootElement,
            int licenseLevel) {
        super(dataModelGeneratorParameter, rootElement, licenseLevel);
    }

    /**
     * All remaining tree data nodes are filtered by their permissions, considering their accessibility and user permissions.
     *
     * @return {@code true} if the {@link com.calnolio.identifiable.shared.datamodel.TreeDataNode treeDataNode} accessibility is granted,
     * {@code false} otherwise
     */
    protected boolean isNodeUserAccessGranted(TreeDataNode treeDataNode) {
        if (treeDataNode instanceof FolderTreeDataNode) {
            // folders are always accessible
            return true;
        }
        // direct children of node 600 are always accessible
        if (treeDataNode.getParent() != null && treeDataNode.getParent().getObjectID() == 600L) {
            return true;
        }
        // for all workspace elements: check if the section class allows access
        if (isSectionAccessible(treeDataNode)) {
            return true;
        }
        return false;
    }

    private boolean isSectionAccessible(TreeDataNode treeDataNode) {
        // Any node reaching this point must be a WorkspaceElementTreeDataNode, or this cast throws
        // ClassCastException.
        SectionClass sectionClass = ((WorkspaceElementTreeDataNode) treeDataNode).getSectionClass();
        if (!sectionClass.isAccessable()) {
            return false;
        }
        if (!sectionClass.needsTreePermission()) {
            return true;
        }
        // the section needs a tree permission: check if user has access
        return hasTreeAccess(treeDataNode.getObjectID());
    }

    private boolean hasTreeAccess(long treeID) {
        // treeIDs <= 0 are treated as workspace nodes and allow access
        if (treeID <= 0)
            return true;

        // Either a tree permission for the ID or a section access permission for it is enough.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.TreePermissions.create(treeID, false))) {
            // user has tree permissions
            return true;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.HierarchyPermissions.createSectionAccessPermission(treeID))) {
            return true;
        } else {
            // user does not have tree permissions
            return false;
        }

    }

}
