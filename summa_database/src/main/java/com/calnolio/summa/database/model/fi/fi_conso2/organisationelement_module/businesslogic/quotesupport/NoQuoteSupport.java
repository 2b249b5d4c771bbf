/*
 * Stateless singleton for elements without a quote. It always reports 100%, never quoted and never
 * editable, and ignores setQuote, so no validation or notification happens.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport;

import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;

public enum NoQuoteSupport implements QuoteSupport {
    INSTANCE;

    @Override
    public double getQuote() {
        return 1d;
    }

    @Override
    public void setQuote(final double quote) {
        // do nothing
    }

    @Override
    public boolean isQuoted() {
        return false;
    }

    @Override
    public boolean isQuoteEditable() {
        return false;
    }
}
