/*
 * A deferred taxes row for a delta: isBalance is always false and ShowValues is always ALL, while
 * the account and partner item come from the booking data detail container.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

public final class ConsolidationDeferredTaxesDeltaNode extends ConsolidationDeferredTaxesNode {

    private final BookingDataDetailContainer container;

    public ConsolidationDeferredTaxesDeltaNode(BookingDataDetailContainer container, ConsolidationHeaderDeferredTaxesNode parent) {
        super(parent);
        this.container = container;
    }

    public boolean isBalance() {
        return false;
    }

    public ShowValues getShowValues() {
        return ShowValues.ALL;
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
        // Because the type is null, these rows never make the transaction type column needed,
        // though their partner item can still make the partner column needed.
        return null;
    }
}
