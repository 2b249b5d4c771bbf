/*
 * Group node in the legal entity partner tree, and a value provider for the LegalEntityPartner
 * dimension through its base class. Its only behaviour is strip. strip makes a fresh group node
 * from the ID, name, delegate class and path, then copies the symbol, row format and, if enabled,
 * the change-event protocol settings.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public final class LegalEntityPartnerGroupTreeDataNode extends LegalEntityPartnerValueProviderTreeDataNode {
    public LegalEntityPartnerGroupTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
    }

    /**
     * Narrows the return type to the group class, which is allowed because the base declares strip
     * abstract with a supertype return.
     */
    public LegalEntityPartnerGroupTreeDataNode strip() {
        LegalEntityPartnerGroupTreeDataNode strippedNode = new LegalEntityPartnerGroupTreeDataNode(this.getObjectID(), this.getNameData(), this.getDelegateClass(), this.getUriPath());
        strippedNode.setSymbol(this.getSymbol());
        strippedNode.setRowFormatID(this.getRowFormatID());
        if (this.isShowChangeEventProtocolEnabled()) {
            strippedNode.setShowChangeEventProtocolEnabled();
            strippedNode.setShowChangeEventProtocolOID(this.getChangeEventProtocolOID());
            strippedNode.setChangeEventOwnerClassName(this.getChangeEventOwnerClassName());
        }

        return strippedNode;
    }
}
