/*
 * Base of all section permission builders: PermissionBuilderFactory returns the one whose key
 * prefix starts a node's section key, and appendPermissions then fills that node.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

public abstract class WorkspacePermissionBuilder {

    private final String keyPrefix;

    WorkspacePermissionBuilder(String key) {
        this.keyPrefix = key;
    }

    public abstract void appendPermissions(TreeDataNode node);

    final String getKeyPrefix() {
        return keyPrefix;
    }
}
