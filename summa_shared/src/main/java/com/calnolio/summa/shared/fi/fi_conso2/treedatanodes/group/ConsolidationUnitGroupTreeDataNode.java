/*
 * Tree node for a group of consolidation units, adding no state of its own to the financial unit
 * group parent. It fixes the workspace type to the consolidation area workspace and offers the
 * parent's financial area OID under the name consolidation area OID. Stripped copies rely only on
 * the parent copy constructor.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitGroupTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

/**
 * Implementation of {@link FinancialUnitGroupTreeDataNode} for consolidation unit groups.
 */
@SuppressWarnings("unused")
public class ConsolidationUnitGroupTreeDataNode extends FinancialUnitGroupTreeDataNode {

    /**
     * Constructor for ConsolidationUnitGroupTreeDataNode
     */
    public ConsolidationUnitGroupTreeDataNode(long objectID, @NotNull NameData nameData,
                                              String shortName, long financialAreaOID, long financialYearOID,
                                              long dimensionElementOID, URIPath path) {
        // All values are handed to the parent, which keeps them; this class holds no fields.
        super(objectID, nameData, shortName, financialAreaOID, dimensionElementOID, financialYearOID, path);
    }

    /**
     * Constructor for stripped items.
     */
    private ConsolidationUnitGroupTreeDataNode(ConsolidationUnitGroupTreeDataNode item) {
        // With no fields of its own, the parent copy constructor alone gives the full stripped
        // copy, so no updateBy call follows.
        super(item);
    }

    @Override
    public ConsolidationUnitGroupTreeDataNode stripToTreeDataNode() {
        return new ConsolidationUnitGroupTreeDataNode(this);
    }

    public long getConsolidationAreaOID() {
        // The consolidation area of a group is the parent's financial area, so both OIDs are
        // always equal.
        return getFinancialAreaOID();
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        // Fixed workspace type for every consolidation unit group.
        return ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE;
    }
}
