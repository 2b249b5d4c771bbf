/*
 * Adds a quote factor to the extended value entry, kept alongside the inherited account,
 * transaction type, partner item and tooltip fields. The copy constructor carries the inherited
 * state over through super and then copies the quote.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

/**
 * More concrete version of {@link com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer}.
 */
public final class QuoteConsolidationValueEntryContainer extends ExtendedConsolidationValueEntryContainer {

	/**
	 * Stays 0.0 when the no-argument constructor is used.
	 */
	private double quote;

	@SuppressWarnings("UnusedDeclaration")
    public QuoteConsolidationValueEntryContainer() {
	}

	public QuoteConsolidationValueEntryContainer(AccountTreeDataNode account, TransactionTypeTreeDataNode transactionType,
                                                 LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem,
	                                             double quote) {
		super(account, transactionType, legalEntityPartnerItem);
		this.quote = quote;
	}

	public QuoteConsolidationValueEntryContainer(QuoteConsolidationValueEntryContainer source) {
		super(source);
		quote = source.quote;
	}

	public double getQuote() {
		return quote;
	}

	public void setQuote(double quote) {
		this.quote = quote;
	}
}
