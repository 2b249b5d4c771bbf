/*
 * A deferred taxes row for a balance: isBalance is always true, the ShowValues filter is whatever
 * the caller passes, and the account, partner item and transaction type all come from the extended
 * booking data detail container. The base class builds the row format, symbol and name from
 * getAccount.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

public final class ConsolidationDeferredTaxesBalanceNode extends ConsolidationDeferredTaxesNode {

    private final ExtendedBookingDataDetailContainer container;
    private final ShowValues showValues;

    public ConsolidationDeferredTaxesBalanceNode(ExtendedBookingDataDetailContainer container,
                                                 ConsolidationHeaderDeferredTaxesNode parent, ShowValues showValues) {
        super(parent);
        this.container = container;
        this.showValues = showValues;
    }

    public boolean isBalance() {
        return true;
    }

    public ShowValues getShowValues() {
        return showValues;
    }

    public AccountTreeDataNode getAccount() {
        return container.getAccount();
    }

    @Override
    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return container.getLegalEntityPartnerItem();
    }

    @Override
    public TransactionTypeTreeDataNode getTransactionType() {
        // Unlike the delta node, a balance row can make the transaction type column needed.
        return container.getTransactionType();
    }
}
