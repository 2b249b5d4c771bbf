package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement;

import java.util.Collections;
import java.util.Set;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * BusinessUnitGroupReferenceTreeDataNode, reference version of a business unit group
 */
public class BusinessUnitGroupReferenceTreeDataNode extends FinancialUnitGroupReferenceTreeDataNode implements FinancialConsolidation_1_0_UnitElementTreeDataNode {
    /**
     * Constructor for BusinessUnitGroupReferenceTreeDataNode
     */
    public BusinessUnitGroupReferenceTreeDataNode(long objectID, @NotNull NameData nameData, String shortName,
                                                  long selectedDimensionElementTarget, long financialAreaOID,
                                                  long selectedPeriodOID, boolean useIndividualAttributes, PresentationType presentationType,
                                                  URIPath path) {
        super(objectID, nameData, shortName, selectedDimensionElementTarget, financialAreaOID, selectedPeriodOID, useIndividualAttributes, presentationType, path);
    }

    /**
     * Constructor for stripped items.
     */
    private BusinessUnitGroupReferenceTreeDataNode(BusinessUnitGroupReferenceTreeDataNode item) {
        // There are no own fields, so the super copy constructor carries all state.
        super(item);
    }

    /**
     * Gets the OIDs of the booked financial areas - for a {@link BusinessUnitGroupReferenceTreeDataNode} this is the
     * own financial area
     */
    @Override
    public Set<Long> getBookedFinancialAreaOIDs() {
        // Returns an immutable singleton. Unlike an accounting area reference, the booked area
        // here is the node's own financial area, not a target.
        return Collections.singleton(getFinancialAreaOID());
    }

    /**
     * Gets the own object ID
     */
    @Override
    public long getConsolidatable() {
        // Unlike the other reference nodes in this package, the consolidatable is the group
        // reference itself and not a target OID.
        return getObjectID();
    }

    @Override
    public BusinessUnitGroupReferenceTreeDataNode stripToTreeDataNode() {
        return new BusinessUnitGroupReferenceTreeDataNode(this);
    }
}
