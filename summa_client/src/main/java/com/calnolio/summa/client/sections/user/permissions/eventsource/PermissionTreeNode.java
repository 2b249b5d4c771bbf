/*
 * Tree contract for the permission table: parent, child count, child by index, and index of a
 * child. A node counts as a leaf when it has no children.
 */
package com.calnolio.summa.client.sections.user.permissions.eventsource;

import org.jetbrains.annotations.Nullable;

interface PermissionTreeNode {

    @Nullable
    PermissionTreeNode getParent();

    int getChildCount();

    @Nullable
    PermissionTreeNode getChildAt(int index);

    int getIndexOf(PermissionTreeNode objectValue);

    default boolean isLeaf() {
        return getChildCount() == 0;
    }
}
