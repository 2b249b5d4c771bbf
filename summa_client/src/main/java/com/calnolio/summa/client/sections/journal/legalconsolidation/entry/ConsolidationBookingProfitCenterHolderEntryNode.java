/*
 * Represents a profit center holder entry as a tree table row that always paints in the black
 * content format, takes its symbol from the container's account and prints through the container's
 * own toString. It also records whether it is the last booking entry row, and passes the
 * container's partner item and transaction type to the optional column checks.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class ConsolidationBookingProfitCenterHolderEntryNode implements FormatableNode, OptionalColumnSupportable {

    private final ProfitCenterHolderEntryContainer container;
    private final boolean lastBookingEntryRow;

    public ConsolidationBookingProfitCenterHolderEntryNode(ProfitCenterHolderEntryContainer container, boolean lastBookingEntryRow) {
        this.container = container;
        this.lastBookingEntryRow = lastBookingEntryRow;
    }

    @Override
    public String toString() {
        return container.toString();
    }

    public int getRowFormatID() {
        // Unlike the other entry nodes, this row format does not depend on the account.
        return Resources.FORMAT_CONTENT_BLACK;
    }

    @NotNull
    public Symbol getSymbol() {
        // A null account gives the empty symbol.
        return container.getAccount() != null ? container.getAccount().getSymbol() : Symbol.EMPTY_16;
    }

    public ProfitCenterHolderEntryContainer getContainer() {
        return container;
    }

    public boolean isLastBookingEntryRow() {
        return lastBookingEntryRow;
    }

    @Override
    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return getContainer().getLegalEntityPartnerItem();
    }

    @Override
    public TransactionTypeTreeDataNode getTransactionType() {
        return getContainer().getTransactionType();
    }
}
