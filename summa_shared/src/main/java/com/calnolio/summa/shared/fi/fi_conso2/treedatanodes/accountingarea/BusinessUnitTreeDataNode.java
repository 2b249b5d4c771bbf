/*
 * Tree node for one business unit, built on the generic financial-unit node and reporting the
 * accounting-area workspace.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialUnitTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class BusinessUnitTreeDataNode extends FinancialUnitTreeDataNode {

    public BusinessUnitTreeDataNode(final long businessUnitOID,
            @NotNull final NameData name,
            final String businessUnitCode,
            final long parentID,
            final long consolidatedUnitOID,
            final long accountingAreaOID,
            final URIPath uriPath) {
        // The superclass receives accountingAreaOID fifth and consolidatedUnitOID sixth, the
        // reverse of the order they arrive in here.
        super(businessUnitOID, name, businessUnitCode, parentID, accountingAreaOID,
                consolidatedUnitOID, uriPath);
    }

    private BusinessUnitTreeDataNode(final BusinessUnitTreeDataNode source) {
        super(source);
        // Beyond the superclass copy, updateBy is applied from the same source, so whatever
        // updateBy transfers is copied too.
        updateBy(source);
    }

    @Override
    public BusinessUnitTreeDataNode stripToTreeDataNode() {
        // Returns a copy built by the private constructor above rather than this instance.
        return new BusinessUnitTreeDataNode(this);
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;
    }
}
