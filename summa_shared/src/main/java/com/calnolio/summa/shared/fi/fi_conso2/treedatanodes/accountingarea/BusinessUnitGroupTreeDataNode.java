/*
 * Tree node for a group of business units in an accounting area, built on the generic
 * financial-unit-group node. It reports the accounting-area workspace and exposes the financial
 * area OID under an accounting-area name.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitGroupTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class BusinessUnitGroupTreeDataNode extends FinancialUnitGroupTreeDataNode {

    public BusinessUnitGroupTreeDataNode(final long objectID,
            @NotNull final NameData name,
            final String businessUnitGroupCode,
            final long parentID,
            final long consolidationCircleID,
            final long fsItemID,
            final URIPath uriPath) {
        // Arguments go to the superclass in the order received, including the consolidation circle
        // and fsItem IDs.
        super(objectID, name, businessUnitGroupCode, parentID, consolidationCircleID, fsItemID,
                uriPath);
    }

    private BusinessUnitGroupTreeDataNode(final BusinessUnitGroupTreeDataNode source) {
        super(source);
    }

    @Override
    public BusinessUnitGroupTreeDataNode stripToTreeDataNode() {
        // Produces a fresh node through the private copy constructor, which only runs the
        // superclass copy.
        return new BusinessUnitGroupTreeDataNode(this);
    }

    public long getAccountingAreaOID() {
        // Alias for the inherited financial area OID, which for this node is the accounting area.
        return getFinancialAreaOID();
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;
    }
}
