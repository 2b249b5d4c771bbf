/*
 * Abstract base for partner nodes that act as dimension nodes. It fixes the dimension to
 * LegalEntityPartner and serves the node itself as the identifiable view. Subclasses must supply
 * strip with a return type at least as narrow as this class.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public abstract class LegalEntityPartnerValueProviderTreeDataNode extends LegalEntityPartnerElementTreeDataNode implements IdentifiableViewDimNode {
    public LegalEntityPartnerValueProviderTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, URIPath uriPath) {
        super(objectID, nameData, delegateClass, uriPath);
    }

    /**
     * Final, so every subclass reports the same dimension.
     */
    public final SummaKeys.Constants.Dimension getDimension() {
        return SummaKeys.Constants.Dimension.LegalEntityPartner;
    }

    /**
     * The node is its own view, so no separate object is created.
     */
    public final IdentifiableView getIdentifiableView() {
        return this;
    }

    public abstract LegalEntityPartnerValueProviderTreeDataNode strip();
}
