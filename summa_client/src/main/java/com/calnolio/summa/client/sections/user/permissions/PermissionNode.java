/*
 * Tree node that carries an optional Permission together with a name, symbol and row format for
 * the permission tree tables. Each new node takes a negative object id from a static counter, and
 * the permission is also stored as the "defaultUserObject" user object. Equality and hashing
 * ignore the object id: they use the permission when present, otherwise the name data.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PermissionNode extends TreeDataNode {

    private final Permission permission;
    /**
     * Counts down from -1: the first node gets -1, the next -2, and so on.
     */
    private static long nextObjectId = -1;

    static long allocateId() {
        return nextObjectId--;
    }

    public PermissionNode(Permission permission, @NotNull NameData nameData, @NotNull Symbol symbol, int rowFormatID) {
        this(allocateId(), permission, nameData, symbol, rowFormatID);
    }

    private PermissionNode(long objectID, Permission permission, @NotNull NameData nameData,
            @NotNull Symbol symbol, int rowFormatID) {
        super(objectID, nameData, null, URIPath.NIL);
        setSymbol(symbol);
        setRowFormatID(rowFormatID);
        setUserObject("defaultUserObject", permission);
        this.permission = permission;
    }

    Permission getPermission() {
        return permission;
    }

    boolean hasPermission() {
        return permission != null;
    }

    /**
     * The copy keeps this node's object id instead of allocating a new one, so it equals this
     * node.
     */
    @Override
    public PermissionNode stripToTreeDataNode() {
        /* Note that we keep the permission. */
        return new PermissionNode(getObjectID(), permission, getNameData(), getSymbol(), getRowFormatID());
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        PermissionNode that = (PermissionNode)o;

        // Two nodes with the same permission are equal even if their names or ids differ; if
        // either lacks a permission, the names decide.
        if (hasPermission() && that.hasPermission()) {
            return permission.equals(that.permission);
        } else {
            return that.getNameData().equals(getNameData());
        }
    }

    @Override
    public int hashCode() {
        // Uses the permission when present, otherwise the name data; the object id does not affect the hash.
        return hasPermission() ? permission.hashCode() : getNameData().hashCode();
    }
}
