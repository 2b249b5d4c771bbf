/*
 * Tree node for an accounting area, built on the generic financial-area node and tagged with the
 * accounting-area workspace type.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;

import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaTreeDataNode extends FinancialAreaTreeDataNode {

    public AccountingAreaTreeDataNode(final long objectID,
            @NotNull final NameData name,
            final String accountingAreaCode,
            final long parentID,
            final long consolidationGroupID,
            final URIPath uriPath) {
        // Passes the caller's values through unchanged and supplies 0L for the superclass's sixth
        // parameter, which this constructor does not expose.
        super(objectID, name, accountingAreaCode, parentID, consolidationGroupID, 0L,
                uriPath);
    }

    private AccountingAreaTreeDataNode(final AccountingAreaTreeDataNode source) {
        super(source);
    }

    @Override
    public AccountingAreaTreeDataNode stripToTreeDataNode() {
        // Returns a new node built by the superclass copy constructor instead of this instance.
        return new AccountingAreaTreeDataNode(this);
    }

    @Override
    @NotNull
    public ConsolidatableWorkspaceType getConsolidatableWorkspaceType() {
        return ConsolidatableWorkspaceType.ACCOUNTING_AREA_WORKSPACE;
    }
}
