package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * {@link WorkspacePermissionBuilder} creating journal permissions
 */
class JournalPermissionBuilder extends WorkspacePermissionBuilder {
    
    /** Create a new Journal permission builder */
    JournalPermissionBuilder() {
        // The superclass receives this identifier exactly as given.
        super("journal");
    }

	/**
	 * Overrides the superclass method adding selectable booking permissions
	 */
    @Override
    public void appendPermissions(TreeDataNode node) {
    	// Each call stores a new BookingPermissions instance under "defaultUserObject", so
    	// appended nodes never share one object.
    	node.setUserObject("defaultUserObject", new SummaPermissions.BookingPermissions());
    	// Children appear in this order: filling in documents first, then creating, editing and
    	// deleting them, both with the same bullet and style.
    	node.addChild(new PermissionNode(SummaPermissions.BookingPermissions.MODIFY_B_ES,			// permission
    											(NameData) UIName.DE("Belege in diesem Arbeitsbereich ausf\u00fcllen"), 	// display string
    											Symbol.BULLET_BLUE_16,				// symbol
    											Resources.FORMAT_CONTENT_BLUE));	// icon style
    	node.addChild(new PermissionNode(SummaPermissions.BookingPermissions.CREATE_MODIFY_DELETE_B_ES, 				// permission
    											(NameData) UIName.DE("Belege anlegen, bearbeiten und l\u00f6schen"), 	// display string
    											Symbol.BULLET_BLUE_16,				// symbol
    											Resources.FORMAT_CONTENT_BLUE));	// icon style
    }
}
