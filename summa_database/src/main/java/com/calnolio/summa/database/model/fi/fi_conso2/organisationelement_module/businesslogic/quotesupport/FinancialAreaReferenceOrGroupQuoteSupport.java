/*
 * Quote support for owners whose quote may always be changed. It reuses the superclass's tracked
 * storage, range check and change notifications, and only overrides isQuoteEditable. As a result,
 * any quote from 0 to 1 is accepted whatever the owner's parents are.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;

import ln.imdb.Persistent;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

@Persistent
public class FinancialAreaReferenceOrGroupQuoteSupport extends FinancialUnitOrGroupQuoteSupport implements
        DefaultObjectGraphMember {
    private static int instanceCount = 0;

    /* Constructors */
    public FinancialAreaReferenceOrGroupQuoteSupport(ProfitCenterReference profitCenterReference) {
        super(profitCenterReference);
    }

    /**
     * The superclass applies the XML quote through setQuote, which calls the override below, so a
     * stored partial quote is never rejected as non-editable.
     */
    public FinancialAreaReferenceOrGroupQuoteSupport(LNElement xmlElement, ProfitCenterReference profitCenterReference) {
        super(xmlElement, profitCenterReference);
    }

    /**
     * {@inheritDoc}
     * The quote is always editable here.
     */
    @Override
    public boolean isQuoteEditable() {
        // Returning true skips the superclass's parent-chain walk, so setQuote's guard against
        // partial quotes never fires for this type.
        return true;
    }

    /* INTERNAL CONSTRUCTORS */
    public FinancialAreaReferenceOrGroupQuoteSupport(LogConstructorElement el) {
        super(el);
    }

    public FinancialAreaReferenceOrGroupQuoteSupport(InstanceConstructorElement el) {
        super(el);
    }
}
