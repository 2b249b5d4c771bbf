/*
 * Wraps a booking data detail container as a tree table row under a typed parent, deriving the row
 * format, symbol and translated display name from the container's account. When the account is
 * null, the row falls back to format 0, the empty symbol and Text.NIL. As an optional column row
 * it reports the container's partner item but never a transaction type.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public class BookingDataDetailNode<T extends FormatableNode> implements FormatableNode, Translatable, OptionalColumnSupportable {

    private final T parent;
    private final BookingDataDetailContainer container;

    public BookingDataDetailNode(T parent, BookingDataDetailContainer container) {
        this.parent = parent;
        this.container = container;
    }

    public T getParent() {
        return parent;
    }

    public int getRowFormatID() {
        return container.getAccount() == null ? 0 : container.getAccount().getRowFormatID();
    }

    @NotNull
    public Symbol getSymbol() {
        return container.getAccount() != null ? container.getAccount().getSymbol() : Symbol.EMPTY_16;
    }

    public BookingDataDetailContainer getContainer() {
        return container;
    }

    @NotNull
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext dataFormatContext) {
        AccountTreeDataNode node = getContainer().getAccount();
        // Translation is keyed by the account's object ID, with the account's name data passed
        // alongside.
        return node == null ? Text.NIL : ModelLocaleManager.getInstance().translate(node.getObjectID(), node.getNameData(), dataFormatContext);
    }

    @Override
    public String toString() {
        // The cast fixes the target type so that the method reference resolves to the no-argument
        // toData overload.
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @Override
    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return getContainer().getLegalEntityPartnerItem();
    }

    @Override
    public TransactionTypeTreeDataNode getTransactionType() {
        // Because this returns null, TransactionTypeColumnDefinition never finds that these rows
        // need the transaction type column.
        return null;
    }
}
