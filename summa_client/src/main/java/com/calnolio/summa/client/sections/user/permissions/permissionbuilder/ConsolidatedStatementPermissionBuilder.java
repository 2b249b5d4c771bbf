/*
 * Fills a consolidated statement section's node. The node gets a ConsolidatedStatementPermissions
 * default user object and three leaf children: refreshing existing consolidation folders and
 * booking generators, creating, changing and deleting them, and configuring documents in the
 * context of this consolidated statement.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions.ConsolidatedStatementPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;

class ConsolidatedStatementPermissionBuilder extends WorkspacePermissionBuilder {

    ConsolidatedStatementPermissionBuilder() {
        // Unlike most prefixes here, this one has no "Section" part; section keys must start with
        // exactly this string.
        super("consolidatedStatement_");
    }

    @Override
    public void appendPermissions(final TreeDataNode node) {
        node.setUserObject("defaultUserObject", new ConsolidatedStatementPermissions());

        // Reused for each child; each one is added to node right after it is built.
        PermissionNode childNode;

        // Refreshing is a separate right from editing, so a user can update existing folders
        // without being able to create or delete them.
        childNode = new PermissionNode(
                ConsolidatedStatementPermissions.REFRESH_CONSOLIDATED_STATEMENTS,
                UIName.DE("Bestehende Konsolidierungsmappen und Buchungsgeneratoren in diesem Arbeitsbereich aktualisieren"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        childNode = new PermissionNode(
                ConsolidatedStatementPermissions.EDIT_CONSOLIDATED_STATEMENT,
                UIName.DE("Konsolidierungsmappen und Buchungsgeneratoren anlegen, ändern und löschen"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);

        childNode = new PermissionNode(
                ConsolidatedStatementPermissions.CONFIGURE_CONSOLIDATED_STATEMENT,
                UIName.DE("Belege im Kontext dieses Konzernabschlusses konfigurieren"),
                Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        node.addChild(childNode);
    }
}
