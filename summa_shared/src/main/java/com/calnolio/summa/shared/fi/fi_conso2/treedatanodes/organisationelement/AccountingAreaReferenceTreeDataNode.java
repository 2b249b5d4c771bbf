/*
 * Reference to an accounting area inside a consolidation tree, built on the financial area
 * reference parent. For consolidation it reports the target area both as the single booked
 * financial area and as the consolidatable object. fillFinancialAreaOids adds the node's own
 * financial area to whatever the parent collects.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import java.util.Collections;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * AccountingAreaReferenceTreeDataNode, reference version of an accounting area
 */
public class AccountingAreaReferenceTreeDataNode extends FinancialAreaReferenceTreeDataNode implements FinancialConsolidation_1_0_UnitElementTreeDataNode {
    /**
     * Constructor for AccountingAreaReferenceTreeDataNode
     */
    public AccountingAreaReferenceTreeDataNode(long objectID,
                                               @NotNull NameData nameData,
                                               String shortName,
                                               long financialCatalogOID,
                                               long targetOID,
                                               boolean useIndividualAttributes,
                                               PresentationType presentationType,
                                               boolean configurationComplete,
                                               URIPath path) {
        // The target OID passed here is what getBookedFinancialAreaOIDs and getConsolidatable
        // later return.
        super(objectID, nameData, shortName, financialCatalogOID, targetOID, useIndividualAttributes, presentationType, configurationComplete, path);
    }

    /**
     * Constructor for stripped items.
     */
    private AccountingAreaReferenceTreeDataNode(AccountingAreaReferenceTreeDataNode item) {
        super(item);
    }

    /**
     * Gets the OIDs of the booked financial areas - for an {@link AccountingAreaReferenceTreeDataNode} this is the
     * target financial area
     */
    @Override
    public Set<Long> getBookedFinancialAreaOIDs() {
        // A singleton set, so it holds exactly one OID and cannot be changed by the caller.
        return Collections.singleton(getTargetOID());
    }

    /**
     * Gets the target OID
     */
    @Override
    public long getConsolidatable() {
        // The target area, not this reference node, is what gets consolidated.
        return getTargetOID();
    }

    @Override
    public OrganisationElementTreeDataNode stripToTreeDataNode() {
        // This class has no fields of its own, so the parent copy constructor alone makes the
        // stripped copy.
        return new AccountingAreaReferenceTreeDataNode(this);
    }

    @Override
    public void fillFinancialAreaOids(@NotNull Set<Long> oids) {
        super.fillFinancialAreaOids(oids);
        // Runs after the parent has filled the set; since it is a set, an OID the parent already
        // added is not stored twice.
        oids.add(getFinancialAreaOID());
    }
}
