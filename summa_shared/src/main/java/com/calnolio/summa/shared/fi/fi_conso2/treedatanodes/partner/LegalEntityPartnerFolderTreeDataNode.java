/*
 * Folder node in the legal entity partner tree. Unlike group and item nodes, it extends the
 * element base directly and so reports no dimension. strip builds a new node with the same ID,
 * name, delegate class and path. It then copies the symbol, the row format and, when enabled, the
 * change-event protocol settings.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public final class LegalEntityPartnerFolderTreeDataNode extends LegalEntityPartnerElementTreeDataNode {
    public LegalEntityPartnerFolderTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
    }

    /**
     * Declared to return only an IdentifiableView, since this class has no stricter strip contract
     * to meet.
     */
    public IdentifiableView strip() {
        LegalEntityPartnerFolderTreeDataNode strippedNode = new LegalEntityPartnerFolderTreeDataNode(this.getObjectID(), this.getNameData(), this.getDelegateClass(), this.getUriPath());
        strippedNode.setSymbol(this.getSymbol());
        strippedNode.setRowFormatID(this.getRowFormatID());
        // The protocol OID and owner class name are copied only when the protocol display is
        // enabled; otherwise the new node keeps its defaults.
        if (this.isShowChangeEventProtocolEnabled()) {
            strippedNode.setShowChangeEventProtocolEnabled();
            strippedNode.setShowChangeEventProtocolOID(this.getChangeEventProtocolOID());
            strippedNode.setChangeEventOwnerClassName(this.getChangeEventOwnerClassName());
        }

        return strippedNode;
    }
}
