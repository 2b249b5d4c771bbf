/*
 * Lists the partners below a partner row, taking the partner from the row dimension provider or,
 * when none is set, its initial drill-down partner. getChildrenStream walks the element's children
 * recursively and replaces each folder by its own contents at any depth. The result therefore
 * holds only LegalEntityPartner instances and no folder nodes.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerFolder;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Provides child elements for partner rows
 * <p>
 */
public class PartnerChildrenProvider implements ChildrenProvider {

    @NotNull
    @Override
    public Stream<? extends Identifiable> getChildren(@NotNull RowDimensionProvider rowDimensionProvider) {
        return getChildrenStream(resolvePartnerElement(rowDimensionProvider));
    }

    @NotNull
    public static Stream<@NotNull LegalEntityPartner> getChildrenStream(@NotNull LegalEntityPartnerElement partnerElement) {
        // The exclusion filter runs before flattening and again inside each recursive call, so it
        // also removes that partner from nested folders.
        return partnerElement.getChildren().stream()
                // exclude the partner with object id 4203
                .filter(child -> child.getObjectID() != 4203L)
                // Folders are "flattened" out, their sub elements are kept
                .flatMap(child -> child instanceof LegalEntityPartnerFolder
                        ? PartnerChildrenProvider.getChildrenStream(child)
                        : Stream.of((LegalEntityPartner) child));
    }

    @NotNull
    private LegalEntityPartnerElement resolvePartnerElement(@NotNull RowDimensionProvider rowDimensionProvider) {
        LegalEntityPartner partner = rowDimensionProvider.getPartner();
        return partner != null ? partner : rowDimensionProvider.getInitialDrillDownPartner();
    }

}
