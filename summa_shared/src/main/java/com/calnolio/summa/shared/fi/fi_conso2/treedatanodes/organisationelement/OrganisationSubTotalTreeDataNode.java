/*
 * A reference node for a sub-total over several financial areas, whose addend area OIDs and state
 * are fixed at construction. It has no single financial area and reports -1, and it counts as a
 * reference only in the REFERENCE state. fillFinancialAreaOids contributes all addend areas to the
 * caller's set.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;

import java.util.Collections;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class OrganisationSubTotalTreeDataNode extends OrganisationElementReferenceTreeDataNode {

    private final Set<Long>      addendFinancialAreaOIDs;
    private final OrganisationSubTotalState state;

    public OrganisationSubTotalTreeDataNode(long objectID,
                                            @NotNull NameData nameData,
                                            String tooltip,
                                            long defaultTransactionCurrencyOID,
                                            long targetOID,
                                            boolean referenceUsesIndividualAttributes,
                                            final Set<Long> addendFinancialAreaOIDs, OrganisationSubTotalState state, URIPath path) {
        super(objectID, nameData, tooltip, targetOID, defaultTransactionCurrencyOID, referenceUsesIndividualAttributes, path);
        // The caller's set is wrapped read-only. The wrapper still reflects later changes the
        // caller makes to the original set.
        this.addendFinancialAreaOIDs = Collections.unmodifiableSet(addendFinancialAreaOIDs);
        this.state = state;
    }

    private OrganisationSubTotalTreeDataNode(OrganisationSubTotalTreeDataNode original) {
        super(original);
        // The copy reuses the same read-only set and state instead of wrapping again.
        this.addendFinancialAreaOIDs = original.addendFinancialAreaOIDs;
        this.state = original.state;
    }

    @Override
    public OrganisationSubTotalTreeDataNode stripToTreeDataNode() {
        return new OrganisationSubTotalTreeDataNode(this);
    }


    @Override
    public boolean hasReference() {
        return state == OrganisationSubTotalState.REFERENCE;
    }

    @Override
    public long getFinancialAreaOID() {
        // A sub-total has no single area; its areas come from getAddendFinancialAreaOIDs instead.
        return -1L;
    }

    public Set<Long> getAddendFinancialAreaOIDs() {
        return addendFinancialAreaOIDs;
    }

    public OrganisationSubTotalState getState() {
        return state;
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> financialAreaOIDs) {
        super.fillFinancialAreaOids(financialAreaOIDs);

        financialAreaOIDs.addAll(getAddendFinancialAreaOIDs());
    }

}
