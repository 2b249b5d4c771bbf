/*
 * Sets the user object given at construction as the section node's default user object and adds no
 * child permissions; key is the section-key prefix this instance handles.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

/**
 * Adds default permission to top node of a workspace section.
 */
class DefaultPermissionBuilder extends WorkspacePermissionBuilder {

    private final Object userObject;

    DefaultPermissionBuilder(String key, Object userObject) {
        super(key);
        this.userObject = userObject;
    }

    @Override
    public void appendPermissions(final TreeDataNode node) {
        node.setUserObject("defaultUserObject", userObject);
    }

}
