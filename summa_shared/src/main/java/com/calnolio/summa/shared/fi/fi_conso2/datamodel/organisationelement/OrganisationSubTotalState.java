/*
 * Lists the three ways a subtotal row can arise, each holding a display UIName: DIRECT reuses the
 * ORGANISATION_SUB_TOTAL metadata label, while AUTO and REFERENCE build theirs from literal
 * strings through DE.
 */
package com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement;

import static ln.base_data.i18n.UIName.DE;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

public enum OrganisationSubTotalState {
    DIRECT(OrganisationElementMetaData.ORGANISATION_SUB_TOTAL.getLabelName()), AUTO(DE("Summenzeile (automatisch)")), REFERENCE(
            DE("Referenz auf Summenzeile"));

    private final UIName label;

    OrganisationSubTotalState(@NotNull final UIName label) {
        this.label = label;
    }

    @NotNull
    public UIName getLabel() {
        return this.label;
    }
}
