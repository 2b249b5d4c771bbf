/*
 * Gives an attributes section's node an AttributePermissions default user object and adds two leaf
 * permissions, one for importing and exporting attribute values and one for creating, editing and
 * deleting attributes.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.misc.SarahPermissions.AttributePermissions;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

/**
 * Builder of all permissions related to attribute definitions
 */
class AttributePermissionBuilder extends WorkspacePermissionBuilder{

    AttributePermissionBuilder() {
        // PermissionBuilderFactory picks this builder for any section key that starts with this
        // prefix.
        super("attributesSection_");
    }


    @Override
    public void appendPermissions(final TreeDataNode node) {

        // Stored under the same "defaultUserObject" key that every builder in this package uses.
        node.setUserObject("defaultUserObject", new AttributePermissions());

        node.addChild(new PermissionNode(
                AttributePermissions.ImportExportAttributes, 
                UIName.DE("Attributwerte importieren und exportieren"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE));
        
        node.addChild(new PermissionNode(
                AttributePermissions.ModifyAttributes, 
                UIName.DE("Attribute anlegen, bearbeiten und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE));
    }
}
