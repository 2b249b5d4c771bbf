/*
 * Gives the workspace manager section's node a CustomizingPermissions default user object and one
 * child permission, ConfigureUploadWhitelist, labelled as the allowed file formats.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.misc.SarahPermissions.CustomizingPermissions;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

public class WorkspaceManagerPermissionBuilder extends WorkspacePermissionBuilder {

    /**
     * Public, unlike most builders here, but the factory still creates the instance it uses in
     * executeStart.
     */
    public WorkspaceManagerPermissionBuilder() {
        super("workspaceManagerSection_");
    }
    
    @Override
    public void appendPermissions(final TreeDataNode node) {
        node.setUserObject("defaultUserObject", new CustomizingPermissions());

        final PermissionNode permissionNode = new PermissionNode(
                CustomizingPermissions.ConfigureUploadWhitelist, 
                UIName.DE("Zulässige Dateiformate"), 
                Symbol.BULLET_BLUE_16, 
                Resources.FORMAT_CONTENT_BLUE);

        node.addChild(permissionNode);
    }
}
