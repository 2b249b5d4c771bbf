package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * {@link WorkspacePermissionBuilder} creating script section permissions
 */
class ScriptSectionPermissionBuilder extends WorkspacePermissionBuilder {
    
    /** Create a new Script section permission builder */
    ScriptSectionPermissionBuilder() {
        // The superclass receives this identifier exactly as given, trailing underscore included.
        super("scriptSection_");
    }

	/**
	 * Overrides the superclass method adding selectable script permissions
	 */
    @Override
    public void appendPermissions(TreeDataNode node) {
    	// Each call stores a new ScriptPermissions instance under "defaultUserObject", so appended
    	// nodes never share one object.
    	node.setUserObject("defaultUserObject", new SummaPermissions.ScriptPermissions());
    	// Children appear in this order: executing scripts first, then creating, editing and
    	// deleting them, both with the same bullet and style.
    	node.addChild(new PermissionNode(SummaPermissions.ScriptPermissions.EXECUTE_PERMISSIONS,			// permission
    											(NameData) UIName.DE("Skripte ausf\u00fchren"), 	// display string
    											Symbol.BULLET_BLUE_16,				// symbol
    											Resources.FORMAT_CONTENT_BLUE));	// icon style
    	node.addChild(new PermissionNode(SummaPermissions.ScriptPermissions.EDIT_PERMISSIONS, 				// permission
    											(NameData) UIName.DE("Skripte anlegen, bearbeiten und l\u00f6schen"), 	// display string
    											Symbol.BULLET_BLUE_16,				// symbol
    											Resources.FORMAT_CONTENT_BLUE));	// icon style
    }
}
