/*
 * Wraps a FinancialViewConfig in a tree node together with a public flag and a permission error
 * message, and keeps them in step when the node is updated or stripped. updateBy takes a copy of
 * the other node's config, while stripToTreeDataNode gives the same config instance to the new
 * node.
 */
package com.calnolio.summa.shared.container.financialviewconfig;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.datamodel.Updatable;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;

import org.jetbrains.annotations.NotNull;

public class FinancialViewConfigNode extends TreeDataNode {

    private FinancialViewConfig config;

    private UIText errorPermissionMessage = UIText.NIL;

    private boolean publicFlag;

    /**
     * Leaves the permission error message at UIText.NIL.
     */
    public FinancialViewConfigNode(long objectID, @NotNull NameData nameData, String delegateClass, @NotNull FinancialViewConfig config, boolean publicFlag, URIPath uriPath) {
        this(objectID, nameData, delegateClass, config, publicFlag, UIText.NIL, uriPath);
    }

    public FinancialViewConfigNode(long objectID, @NotNull NameData nameData, String delegateClass, @NotNull FinancialViewConfig config, boolean publicFlag, @NotNull UIText errorPermissionMessage, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
        this.config = config;
        this.errorPermissionMessage = errorPermissionMessage;
        this.publicFlag = publicFlag;
    }

    @NotNull
    public FinancialViewConfig getConfig() {
        return config;
    }

    public boolean isPublic() {
        return publicFlag;
    }

    @Override
    public void updateBy(Updatable item) {
        // The base fields are updated first for any item. The node-specific fields change only
        // when the item is a FinancialViewConfigNode; otherwise the mismatch is logged as fatal
        // and those fields keep their old values.
        super.updateBy(item);
        if (item instanceof FinancialViewConfigNode) {
            FinancialViewConfigNode compItem = (FinancialViewConfigNode) item;
            this.errorPermissionMessage = compItem.getErrorPermissionMessage();
            // The config is taken through getCopy, so this node holds new column objects rather
            // than the source node's.
            this.config = compItem.getConfig().getCopy();
            this.publicFlag = compItem.isPublic();
        } else {
            Logger.fatal((Data) Text.safeValueOf("I was updated by an Item of Class: " + item.getClass().getName()));
        }
    }

    @Override
    public TreeDataNode stripToTreeDataNode() {
        // The stripped node shares this node's config object instead of taking a copy.
        FinancialViewConfigNode treeDataNode = new FinancialViewConfigNode(getObjectID(), getNameData(), getDelegateClass(), config, publicFlag, errorPermissionMessage, getUriPath());
        treeDataNode.setSymbol(getSymbol());
        treeDataNode.setRowFormatID(getRowFormatID());
        // Change-event protocol settings are carried over only when the protocol is enabled, and
        // the owner class name only when it is not null.
        if (isShowChangeEventProtocolEnabled()) {
            treeDataNode.setShowChangeEventProtocolEnabled();
            treeDataNode.setShowChangeEventProtocolOID(getChangeEventProtocolOID());
            if (getChangeEventOwnerClassName() != null) {
                treeDataNode.setChangeEventOwnerClassName(getChangeEventOwnerClassName());
            }
        }
        return treeDataNode;
    }

    @NotNull
    public UIText getErrorPermissionMessage() {
        return errorPermissionMessage;
    }

}
