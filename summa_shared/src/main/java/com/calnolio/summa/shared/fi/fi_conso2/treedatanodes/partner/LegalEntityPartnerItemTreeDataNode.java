/*
 * Partner item node and value provider for the LegalEntityPartner dimension. strip and
 * stripToTreeDataNode both produce the same fresh copy carrying ID, name, delegate class, path,
 * row format, symbol and optional change-event settings. The object ID also classifies the item:
 * two fixed IDs mark the default and query items, and every other ID counts as user-defined.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class LegalEntityPartnerItemTreeDataNode extends LegalEntityPartnerValueProviderTreeDataNode {
    public LegalEntityPartnerItemTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
    }

    /**
     * Delegates so that both strip entry points yield the same copy.
     */
    public LegalEntityPartnerValueProviderTreeDataNode strip() {
        return this.stripToTreeDataNode();
    }

    public LegalEntityPartnerItemTreeDataNode stripToTreeDataNode() {
        LegalEntityPartnerItemTreeDataNode node = new LegalEntityPartnerItemTreeDataNode(this.getObjectID(), this.getNameData(), this.getDelegateClass(), this.getUriPath());
        node.setRowFormatID(this.getRowFormatID());
        node.setSymbol(this.getSymbol());
        // Change-event details are carried over only when the protocol display is on.
        if (this.isShowChangeEventProtocolEnabled()) {
            node.setShowChangeEventProtocolEnabled();
            node.setShowChangeEventProtocolOID(this.getChangeEventProtocolOID());
            node.setChangeEventOwnerClassName(this.getChangeEventOwnerClassName());
        }

        return node;
    }

    public boolean isDefault() {
        return this.getObjectID() == 4201L;
    }

    public boolean isQuery() {
        return this.getObjectID() == 4203L;
    }

    /**
     * True for any ID other than the two fixed ones; an item with ID 4202 counts as user-defined.
     */
    public boolean isUserDefined() {
        return !this.isQuery() && !this.isDefault();
    }
}
