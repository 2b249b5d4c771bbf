package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import java.util.Collections;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Reference version of a business unit
 */
public class BusinessUnitReferenceTreeDataNode extends FinancialUnitReferenceTreeDataNode implements FinancialConsolidation_1_0_UnitElementTreeDataNode {
    /**
     * Complete Constructor for BusinessUnitReferenceTreeDataNode
     */
    public BusinessUnitReferenceTreeDataNode(long oid, long targetOID, @NotNull NameData originalNameData, String originalShortName, long targetFinancialArea, long financialYear, boolean useIndividualAttributes, URIPath path) {
        super(oid, targetOID, originalNameData, originalShortName, targetFinancialArea, financialYear, useIndividualAttributes, path);
    }

    /**
     * Constructor for stripped items.
     */
    private BusinessUnitReferenceTreeDataNode(BusinessUnitReferenceTreeDataNode item) {
        // There are no own fields, so the super copy constructor carries all state.
        super(item);
    }

    /**
     * Gets the OIDs of the booked financial areas - for a {@link BusinessUnitReferenceTreeDataNode} this is the
     * own financial area
     */
    @Override
    public Set<Long> getBookedFinancialAreaOIDs() {
        // Returns an immutable singleton of the own financial area. getConsolidatable returns the
        // target OID instead, so the booked area and the consolidatable come from different
        // fields.
        return Collections.singleton(getFinancialAreaOID());
    }

    /**
     * Gets the target OID
     */
    @Override
    public long getConsolidatable() {
        return getTargetOID();
    }

    @Override
    public BusinessUnitReferenceTreeDataNode stripToTreeDataNode() {
        return new BusinessUnitReferenceTreeDataNode(this);
    }
}
