/*
 * A leaf of the permission tree for one object. It holds the object's view plus a read permission
 * and a write permission built in advance. PermissionTreeTableModel checks those two permissions
 * against the store to fill columns 1 and 2.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.permission.Permission;

class ObjectPermissionNode implements PermissionTreeNode {

    private final CategoryPermissionNode category;
    private final IdentifiableView identifiableView;
    private final Permission readPermission;
    private final Permission writePermission;

    ObjectPermissionNode(CategoryPermissionNode category, String permissionName, IdentifiableView identifiableView) {
        this.category = category;
        this.identifiableView = identifiableView;
        // Both permissions use the same object ID and category key. They differ only in the flag:
        // false for read, true for write.
        this.readPermission = Permission.createObjectPermission(identifiableView.getObjectID(), false, permissionName);
        this.writePermission = Permission.createObjectPermission(identifiableView.getObjectID(), true, permissionName);
    }

    @Override
    public PermissionTreeNode getParent() {
        return category;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    @Override
    public PermissionTreeNode getChildAt(int index) {
        // A leaf reports 0 children, so callers should not index into it. Any index returns null
        // here instead of throwing.
        return null;
    }

    @Override
    public int getIndexOf(PermissionTreeNode objectValue) {
        return -1;
    }

    IdentifiableView getView() {
        return identifiableView;
    }

    Permission getReadPermission() {
        return readPermission;
    }

    Permission getWritePermission() {
        return writePermission;
    }
}
