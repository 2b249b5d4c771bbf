/*
 * Shows workspace permissions below one root node. The root is stripped to its permission-relevant
 * part and wrapped in a listener-free TreeDataModel. That model is built again each time the
 * workspace-access data model reports a change while the handler is active. Section nodes and
 * nodes whose default user object is a Permission or a WorkspacePermissionable hold permissions.
 * For those nodes getPermission maps column 1 to read or access permissions and column 2 to write,
 * execute or modify permissions. Instances come from create, which asserts the root passes
 * isValidNode.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.sarah.shared.workspace.WorkspaceElementTreeDataNode;
import com.calnolio.summa.client.sections.user.permissions.permissionbuilder.PermissionBuilderFactory;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Permissions handler for the predefined workspaces section permissions tab.
 */
public class PreDefinedWorkspacePermissionsTreeTableHandler extends AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler {

    /**
     * Kept so every full rebuild can strip the same root again; also supplies the category name.
     */
    private final TreeDataNode rootNode;

    private PreDefinedWorkspacePermissionsTreeTableHandler(UIContext uiContext, PermissionsTabModel parent, AppFrameViewConfig viewConfig,
                                                           TreeDataNode rootNode, boolean showPermissionAttribution, boolean assignmentChangesAllowed, boolean inherited, boolean allowOverwritteAttribution) {
        super(uiContext, parent, viewConfig, false, showPermissionAttribution, buildTreeDataModel(rootNode), assignmentChangesAllowed, inherited, allowOverwritteAttribution);
        this.rootNode = rootNode;
    }

    @Override
    public void activate() {
        // The listener is added before super.activate and removed in deactivate on the model
        // looked up the same way, so both calls must stay paired or change events keep arriving
        // after deactivation.
        DataModelAccess.addDataModelListener(DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), this);
        super.activate();
    }

    @Override
    public void deactivate() {
        DataModelAccess.removeDataModelListener(DataModelAccess.get(WorkspaceAccessFilteredDataModelGenerator.class), this);
        super.deactivate();
    }

    @Override
    public void dataModelChanged(DataModelEvent event) {
        // Any change triggers a full rebuild, which strips rootNode into a fresh model.
        rebuildTreeTableModel(true);
    }

    /**
     * Nodes that are not workspace elements always pass; a workspace element passes if it is a
     * section node or a permission builder exists for it.
     */
    static boolean isValidNode(TreeDataNode node) {
        return !(node instanceof WorkspaceElementTreeDataNode) || PermissionNodeUtil.isWorkspaceSectionNode(node) || PermissionBuilderFactory.getInstance().getPermissionBuilder(node) != null;
    }

    static PreDefinedWorkspacePermissionsTreeTableHandler create(UIContext uiContext, PermissionsTabModel parent, TreeDataNode rootNode,
                                                                 AppFrameViewConfig viewConfig, boolean showPermissionAttribution, boolean assignmentChangesAllowed, boolean inheritedAllowed, boolean overwriteAllowed) {
        // Only checked when assertions are enabled; otherwise any root is accepted.
        assert isValidNode(rootNode);
        return new PreDefinedWorkspacePermissionsTreeTableHandler(uiContext, parent, viewConfig, rootNode, showPermissionAttribution, assignmentChangesAllowed, inheritedAllowed, overwriteAllowed);
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        return hasPermissionData(node) || PermissionNodeUtil.isWorkspaceSectionNode(node);
    }

    @NotNull
    @Override
    protected Data getCategoryName() {
        return rootNode.toData();
    }

    @NotNull
    @Override
    protected Data getDimensionName() {
        return (Data) UIText.DE("Arbeitsbereich");
    }

    @Override
    protected void rebuildTreeTableModel(boolean rebuildExistingChilisQuestion) {
        // The null check skips the model replacement for any call made before the constructor has
        // assigned rootNode, keeping the model passed to the superclass.
        if (rootNode != null && rebuildExistingChilisQuestion) {
            super.setTreeDataModel(buildTreeDataModel(rootNode));
        }

        // Runs after the model swap so the superclass rebuilds from the freshly stripped model.
        super.rebuildTreeTableModel(rebuildExistingChilisQuestion);

        if (rebuildExistingChilisQuestion) {
            // root node is shown only if the model root is a workspace element
            getTreeTable().setRootVisible(getTreeTable().getModel().getRoot() instanceof WorkspaceElementTreeDataNode);
            getTreeTable().expandAll();
        }
    }

    /**
     * Example: a section node whose TreeSectionClass delegates to the Tree class yields a tree
     * permission on getTreeOID with execute set only in column 2. For TasksOfUsersModel, column 2
     * yields null and any other column the non-execute tree permission. Any other section node
     * falls through to the section modify permission for column 2 and the section access
     * permission otherwise, keyed by the node's own object ID.
     */
    @Override
    @Nullable
    protected Permission getPermission(TreeDataNode node, int colIdx) {
        if (PermissionNodeUtil.isWorkspaceSectionNode(node)) {
            final boolean execute = colIdx == 2;
            final SectionClass sectionClass = ((WorkspaceElementTreeDataNode) node).getSectionClass();
            if (sectionClass instanceof TreeSectionClass) {
                final long objectID = ((TreeSectionClass) sectionClass).getTreeOID();
                // Delegate classes are matched by fully qualified name as plain strings.
                if (Util.equals(node.getDelegateClass(), "com.calnolio.sarah.database.model.tree.Tree") || Util.equals(node.getDelegateClass(), "com.calnolio.sarah.database.model.task.TaskProjectModel") || Util.equals(node.getDelegateClass(), "com.calnolio.sarah.database.model.tree.multidimension.MultidimensionalTree")) {
                    return SarahPermissions.TreePermissions.create(objectID, execute);
                } else if (Util.equals(node.getDelegateClass(), "com.calnolio.sarah.database.model.task.TasksOfUsersModel")) {
                    return execute ? null : SarahPermissions.TreePermissions.create(objectID, false);
                }
            }
            return execute ? SummaPermissions.HierarchyPermissions.createSectionModifyPermission(node.getObjectID()) :
                    SummaPermissions.HierarchyPermissions.createSectionAccessPermission(node.getObjectID());

        } else {
            Object nodeObject = node.getUserObject("defaultUserObject");
            // Stored tree permissions are rebuilt per column from their object ID, so the same
            // stored value serves both columns.
            if (nodeObject instanceof Permission && ((Permission) nodeObject).getPermissionCategory().equals("TreePermissions")) {
                return SarahPermissions.TreePermissions.create(((Permission) nodeObject).getObjectID(), colIdx == 2);
            } else if (nodeObject instanceof SarahPermissions.WorkspacePermissionable) {
                // Column 1 gives the read permission; every other column gives the write
                // permission.
                return colIdx == 1 ?
                        ((SarahPermissions.WorkspacePermissionable) nodeObject).getReadWorkspacePermission() :
                        ((SarahPermissions.WorkspacePermissionable) nodeObject).getWriteWorkspacePermission();
            }
            final Permission permission = nodeObject instanceof Permission ? (Permission) nodeObject : null;
            if (permission == null) {
                return null;
            } else {
                // A plain stored permission appears in only one column: column 2 if it is a write
                // permission, column 1 otherwise; elsewhere the result is null.
                if ((colIdx == 2 && permission.isWritePermission()) || (colIdx == 1 && !permission.isWritePermission())) {
                    return permission;
                } else {
                    return null;
                }
            }
        }
    }

    private static TreeDataModel buildTreeDataModel(TreeDataNode originalRootNode) {
        // If stripping leaves nothing, a root with a NIL name stands in, so the model always has a
        // root.
        TreeDataNode node = PermissionNodeUtil.stripForPermissions(originalRootNode)
                .orElse(new TreeDataNode((NameData) Name.NIL, null));
        return new TreeDataModel.WithoutListener(node);
    }

    private boolean hasPermissionData(TreeDataNode node) {
        return node.getUserObject("defaultUserObject") instanceof Permission
                || node.getUserObject("defaultUserObject") instanceof SarahPermissions.WorkspacePermissionable;
    }
}
