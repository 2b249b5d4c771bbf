/*
 * Wraps one extended booking container as a tree-table row beneath a parent node. It takes the row
 * format, symbol and translated label from the container's account, with fixed fallbacks when the
 * container has no account. Partner item and transaction type are read straight from the container
 * for the optional columns. A ShowValues setting is stored with the node for whoever renders it.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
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

/**
 * Represents an account -- being disaggregated with a partner and/or with a transaction type.
 */
public final class ExtendedBookingDataDetailNode<T extends FormatableNode> implements FormatableNode, Translatable,
        OptionalColumnSupportable {

    /**
     * The node this row hangs under. Its type is left generic, so entry nodes and header nodes can
     * both act as parents.
     */
    private final T parent;
    private final ExtendedBookingDataDetailContainer container;
    /**
     * Chosen by the creator and only returned through getShowValues; this class does no filtering
     * itself.
     */
    private ShowValues showValues;

    public ExtendedBookingDataDetailNode(T parent, ExtendedBookingDataDetailContainer container, ShowValues showValues) {
        this.parent = parent;
        this.container = container;
        this.showValues = showValues;
    }

    /**
     * Returns the {@code ConsolidationEntryNode} or header node this entry node depends on.
     *
     * @return {@code ConsolidationEntryNode} or header node this entry node depends on
     */
    public T getParent() {
        return parent;
    }

    @Override
    public int getRowFormatID() {
        // Without an account the format id falls back to 0.
        return container.getAccount() == null ? 0 : container.getAccount().getRowFormatID();
    }

    @Override
    public @NotNull Symbol getSymbol() {
        // Without an account the row gets the empty 16-pixel symbol, matching the fallback in
        // getRowFormatID.
        return container.getAccount() == null ? Symbol.EMPTY_16 : container.getAccount().getSymbol();
    }

    public ExtendedBookingDataDetailContainer getContainer() {
        return container;
    }

    @Override
    public @NotNull Data toData() {
        // Uses the base locale's format context; the overload below accepts any context.
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    public @NotNull Data toData(@NotNull DataFormatContext context) {
        final AccountTreeDataNode account = getContainer().getAccount();
        // Returns Text.NIL when there is no account. Otherwise the account's name data is
        // translated by its object id in the given context.
        return account == null ? Text.NIL : ModelLocaleManager.getInstance().translate(
                account.getObjectID(), account.getNameData(), context);
    }

    @Override
    public String toString() {
        // The cast gives the method reference a target type, so the display manager receives a
        // supplier and calls toData itself.
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @Override
    public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
        return getContainer().getLegalEntityPartnerItem();
    }

    @Override
    public TransactionTypeTreeDataNode getTransactionType() {
        return getContainer().getTransactionType();
    }

    public ShowValues getShowValues() {
        return showValues;
    }

    /**
     * ALL, ONLY_POSITIVE or ONLY_NEGATIVE. Header nodes pair ONLY_POSITIVE and ONLY_NEGATIVE to
     * split one set of values across two rows.
     */
    public enum ShowValues {

        ALL, ONLY_POSITIVE, ONLY_NEGATIVE

    }
}
