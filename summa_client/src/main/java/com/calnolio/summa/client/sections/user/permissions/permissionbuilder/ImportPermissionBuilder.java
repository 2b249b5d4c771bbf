/*
 * Gives the combined import section's node an ImportPermissions default user object and adds five
 * leaf permissions. These cover refreshing data imports, creating and deleting them, and editing
 * data sources, assignment tables and account frameworks.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions.ImportPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

/**
 * Contains permissions for import (datasource, assignment table, account framework and data import)
 */
class ImportPermissionBuilder extends WorkspacePermissionBuilder {

    ImportPermissionBuilder() {
        // The factory hands every section whose key begins with this prefix to this builder.
        super("importCombinedSection_");
    }

    @Override
    public void appendPermissions(final TreeDataNode node) {

    	// The section node itself holds the permissions object; each child below names only one
    	// permission.
    	node.setUserObject("defaultUserObject", new ImportPermissions());

        PermissionNode childNode;

        // One variable is reused for every child; each node is attached right after it is built,
        // so none is overwritten before being added.
        childNode = new PermissionNode(
                ImportPermissions.REFRESH_IMPORT,
                UIName.DE("Datenimporte aktualisieren"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        // Creating and deleting imports is granted separately from refreshing existing ones.
        childNode = new PermissionNode(
                ImportPermissions.EDIT_IMPORT,
                UIName.DE("Datenimporte anlegen und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        childNode = new PermissionNode(
                ImportPermissions.EDIT_DATA_SOURCE,
                UIName.DE("Datenquellen anlegen, bearbeiten und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);


        childNode = new PermissionNode(
                ImportPermissions.EDIT_ASSIGNMENT_TABLE,
                UIName.DE("Zuordnungstabellen anlegen, bearbeiten und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        childNode = new PermissionNode(
                ImportPermissions.EDIT_ACCOUNT_FRAMEWORK,
                UIName.DE("Kontenrahmen anlegen, bearbeiten und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);
    }
}
