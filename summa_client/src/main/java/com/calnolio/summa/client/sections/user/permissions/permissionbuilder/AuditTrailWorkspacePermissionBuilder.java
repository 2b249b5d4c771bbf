/*
 * Builds the audit trail section's permission tree below the given node: one workspace entry and
 * two subtrees, one for bookings and one for currency conversions. appendPermissions adds the
 * three children in that order, and each private helper returns a fully populated subtree whose
 * top node carries a permissions object as its default user object. Both subtrees have the same
 * shape (read, add and delete, configure, activate, deactivate, checkpoints, open period, close
 * period), and the bookings subtree has one extra entry for booking and consolidation circles.
 */
package com.calnolio.summa.client.sections.user.permissions.permissionbuilder;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.client.sections.user.permissions.PermissionNode;
import com.calnolio.summa.shared.SummaPermissions.AuditTrailBookingPermissions;
import com.calnolio.summa.shared.SummaPermissions.AuditTrailCurrencyConversionPermissions;
import com.calnolio.summa.shared.SummaPermissions.AuditTrailPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;

public class AuditTrailWorkspacePermissionBuilder extends WorkspacePermissionBuilder {

    /**
     * PermissionBuilderFactory matches this prefix against the start of a node's section key.
     */
    AuditTrailWorkspacePermissionBuilder() {
        super("auditTrailSection_");
    }

    /**
     * The passed node gets no default user object of its own; its three new children carry them
     * instead, so mainNode ends up with three direct children in the order workspace, bookings,
     * currency.
     */
    @Override
    public void appendPermissions(TreeDataNode mainNode) {
        /* main node */
        TreeDataNode permissionNode;

        // The workspace entry is a leaf: it is created with EDIT_AUDIT_TRAIL and gets an
        // AuditTrailPermissions default user object, but no children.
        permissionNode = new PermissionNode(AuditTrailPermissions.EDIT_AUDIT_TRAIL, UIName.DE("Audit Trails - Arbeitsbereich"),
                Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.setUserObject("defaultUserObject", new AuditTrailPermissions());
        mainNode.addChild(permissionNode);

        /* bookings */
        permissionNode = buildBookingNode();
        mainNode.addChild(permissionNode);

        /* currency */
        permissionNode = buildCurrencyConversionNode();
        mainNode.addChild(permissionNode);
    }

    /**
     * Returns the bookings subtree: a top node for EDIT_AUDIT_TRAIL_BOOKINGS with the audit trail
     * icon and nine leaf children, built one after another by reusing childPermission and
     * attaching each right away.
     */
    private TreeDataNode buildBookingNode() {
        PermissionNode permissionNode, childPermission;

        /* attach permissions & create nodes */
        permissionNode = new PermissionNode(AuditTrailBookingPermissions.EDIT_AUDIT_TRAIL_BOOKINGS, UIName
                .DE("Audit Trails - Buchungen"), Symbol.AUDIT_TRAIL_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.setUserObject("defaultUserObject", new AuditTrailBookingPermissions());

        childPermission = new PermissionNode(AuditTrailBookingPermissions.READ_AUDIT_TRAIL_BOOKINGS, UIName
                .DE("Audit Trails anzeigen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailBookingPermissions.ADD_AND_DELETE_AUDIT_TRAIL,
                UIName.DE("Audit Trails anlegen und löschen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL,
                UIName.DE("Namen, Zeitraum und Bewertungsebenen bearbeiten"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        // This configuration-areas entry exists only in the bookings subtree; the currency subtree
        // has no counterpart.
        childPermission = new PermissionNode(AuditTrailBookingPermissions.AUDIT_TRAIL_BOOKINGS_CONFIG_AREAS, UIName
                .DE("Buchungskreise und Konsolidierungskreise bearbeiten"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE, UIName
                .DE("Audit Trail aktivieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailBookingPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE, UIName
                .DE("Audit Trail deaktivieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        TreeDataNode node = new PermissionNode(AuditTrailBookingPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS, UIName
                .DE("Checkpoints"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        // Instead of a permissions class instance, the checkpoints node gets an anonymous
        // WorkspacePermissionable that reports SHOW_AUDIT_TRAIL_CHECKPOINTS as its read and
        // ADD_AUDIT_TRAIL_CHECKPOINTS as its write permission; the write one is also the
        // permission the node itself was created with.
        node.setUserObject("defaultUserObject", new SarahPermissions.WorkspacePermissionable() {
            @Override
            public Permission getReadWorkspacePermission() {
                return AuditTrailBookingPermissions.SHOW_AUDIT_TRAIL_CHECKPOINTS;
            }

            @Override
            public Permission getWriteWorkspacePermission() {
                return AuditTrailBookingPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS;
            }
        });
        permissionNode.addChild(node);

        // Opening and closing a period are separate entries, so either can be granted without the
        // other.
        childPermission = new PermissionNode(AuditTrailBookingPermissions.OPEN_AUDIT_TRAIL_PERIOD, UIName
                .DE("Periode öffnen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailBookingPermissions.CLOSE_AUDIT_TRAIL_PERIOD, UIName
                .DE("Periode schließen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);
        // The returned node is not yet attached; appendPermissions adds it to mainNode.
        return permissionNode;
    }

    /**
     * Builds the currency conversion subtree the same way as buildBookingNode, but with
     * AuditTrailCurrencyConversionPermissions. It has eight leaf children: there is no
     * configuration-areas entry, and the configure label names exchange rates instead of valuation
     * levels.
     */
    private TreeDataNode buildCurrencyConversionNode() {
        PermissionNode permissionNode, childPermission;
        permissionNode = new PermissionNode(AuditTrailCurrencyConversionPermissions.EDIT_AUDIT_TRAIL_CURRENCY_CONVERSIONS, UIName
                .DE("Audit Trails - Wechselkurse"), Symbol.AUDIT_TRAIL_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.setUserObject("defaultUserObject", new AuditTrailCurrencyConversionPermissions());

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.READ_AUDIT_TRAIL_CURRENCY_CONVERSIONS,
                UIName.DE("Audit Trails anzeigen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.ADD_AND_DELETE_AUDIT_TRAIL,
                UIName.DE("Audit Trails anlegen und löschen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL,
                UIName.DE("Namen, Zeitraum und Wechselkurse bearbeiten"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_ACTIVATE, UIName
                .DE("Audit Trail aktivieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.CONFIGURE_AUDIT_TRAIL_STATE_DEACTIVATE,
                UIName.DE("Audit Trail deaktivieren"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        TreeDataNode node = new PermissionNode(AuditTrailCurrencyConversionPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS,
                UIName.DE("Checkpoints"), Symbol.BULLET_BLUE_16,
                Resources.FORMAT_CONTENT_BLUE);
        // Same read/write pairing as in the bookings subtree, but with the currency conversion
        // checkpoint permissions.
        node.setUserObject("defaultUserObject", new SarahPermissions.WorkspacePermissionable() {
            @Override
            public Permission getReadWorkspacePermission() {
                return AuditTrailCurrencyConversionPermissions.SHOW_AUDIT_TRAIL_CHECKPOINTS;
            }

            @Override
            public Permission getWriteWorkspacePermission() {
                return AuditTrailCurrencyConversionPermissions.ADD_AUDIT_TRAIL_CHECKPOINTS;
            }
        });
        permissionNode.addChild(node);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.OPEN_AUDIT_TRAIL_PERIOD, UIName
                .DE("Periode öffnen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);

        childPermission = new PermissionNode(AuditTrailCurrencyConversionPermissions.CLOSE_AUDIT_TRAIL_PERIOD, UIName
                .DE("Periode schließen"), Symbol.BULLET_BLUE_16, Resources.FORMAT_CONTENT_BLUE);
        permissionNode.addChild(childPermission);
        return permissionNode;
    }
}
