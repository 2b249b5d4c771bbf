/*
 * Tree node for the comments entry of the permissions tree. It shows a blue bullet with the blue
 * row format and exposes the account permissions for showing comments and for creating or
 * modifying them.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.shared.SummaPermissions;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CommentsNode extends TreeDataNode {
    CommentsNode() {
        // Each instance built this way takes a fresh id from PermissionNode.allocateId.
        this(PermissionNode.allocateId(), (NameData) UIName.DE("Kommentare"));
    }

    private CommentsNode(long objectID, @NotNull NameData commentsName) {
        super(objectID, commentsName, null, URIPath.NIL);
        setSymbol(Symbol.BULLET_BLUE_16);
        setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
    }

    Permission showCommentsPermission() {
        return SummaPermissions.AccountPermissions.SHOW_COMMENT;
    }

    Permission createAndModifyCommentsPermission() {
        return SummaPermissions.AccountPermissions.CREATE_AND_MODIFY_COMMENT;
    }

    /**
     * The copy keeps the id and the name, and the private constructor reapplies the symbol and the
     * row format.
     */
    @Override
    public CommentsNode stripToTreeDataNode() {
        return new CommentsNode(this.getObjectID(), this.getNameData());
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        // Equality uses only the name data, so two instances with different object ids but the
        // same name are equal; hashCode follows the same rule.
        return this.getNameData().equals(((CommentsNode) obj).getNameData());
    }

    @Override
    public int hashCode() {
        return this.getNameData().hashCode();
    }
}
