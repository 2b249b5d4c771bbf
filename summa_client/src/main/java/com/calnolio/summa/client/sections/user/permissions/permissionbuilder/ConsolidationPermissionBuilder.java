/*
 * Fills the consolidation section's node from legal entity permissions. The node gets a
 * LegalEntityPermissions default user object, and three leaf children hold
 * CREATE_AND_MODIFY_PROFIT_CENTERS, MERGE_AND_DELETE_PROFIT_CENTERS and MODIFY_GROUPS_AND_BENS.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions.LegalEntityPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

class ConsolidationPermissionBuilder extends WorkspacePermissionBuilder {

    ConsolidationPermissionBuilder() {
        super("consolidationSection_");
    }

    @Override
    public void appendPermissions(final TreeDataNode node) {
        node.setUserObject("defaultUserObject", new LegalEntityPermissions());

        PermissionNode childNode;

        childNode = new PermissionNode(
                LegalEntityPermissions.CREATE_AND_MODIFY_PROFIT_CENTERS,
                UIName.DE("Kostenstellen anlegen und bearbeiten"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        // Merging and deleting are kept apart from creating and editing, so each pair can be
        // granted on its own.
        childNode = new PermissionNode(
                LegalEntityPermissions.MERGE_AND_DELETE_PROFIT_CENTERS,
                UIName.DE("Kostenstellen verschmelzen und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        // MODIFY_GROUPS_AND_BENS is shown to the user as creating, editing and deleting booking
        // circles.
        childNode = new PermissionNode(
                LegalEntityPermissions.MODIFY_GROUPS_AND_BENS,
                UIName.DE("Buchungskreise anlegen, bearbeiten und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);
    }
}
