/*
 * A financial toolbar for transaction categories, built on the shared financial toolbar. It adds
 * one group, "viewType", that holds only the configuration button.
 */
package com.calnolio.summa.client.sections.position;

import com.calnolio.lisa.applicationframe.section.DefaultExplorerDetailSection;

public final class TransactionCategoryFinancialToolbar extends AbstractFinancialToolbar
{

    public TransactionCategoryFinancialToolbar(final DefaultExplorerDetailSection ldadetsec)
    {
        super(ldadetsec, true);
        addViewTypeGroup();
    }
    
    private void addViewTypeGroup()
    {
        newGroup("viewType", 3).add(getConfigButton());
    }
}
