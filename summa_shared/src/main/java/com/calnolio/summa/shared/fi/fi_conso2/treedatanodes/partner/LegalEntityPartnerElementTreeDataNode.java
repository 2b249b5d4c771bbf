/*
 * Abstract common base for legal entity partner tree nodes; it adds nothing to TreeDataNode and
 * passes all four constructor arguments straight through.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public abstract class LegalEntityPartnerElementTreeDataNode extends TreeDataNode {
    public LegalEntityPartnerElementTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
    }
}
