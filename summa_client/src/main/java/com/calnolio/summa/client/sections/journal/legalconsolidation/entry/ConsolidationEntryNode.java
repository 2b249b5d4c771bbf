/*
 * Abstract base for consolidation value entry rows, wrapping a
 * DefaultConsolidationValueEntryContainer subtype together with a row format mode and an index.
 * The row format is either fixed black or follows the container's account, while the symbol and
 * display name always follow the account, falling back to the empty symbol and Text.NIL when there
 * is none. The partner item and transaction type come straight from the container, and equality is
 * by index plus container.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.DefaultConsolidationValueEntryContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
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

@SuppressWarnings("UnusedDeclaration")
public abstract class ConsolidationEntryNode<T extends DefaultConsolidationValueEntryContainer> implements FormatableNode, Translatable, OptionalColumnSupportable {

    private final T container;
    private RowFormatType rowFormatType;
    /**
     * Holds -1 when a constructor without an index is used.
     */
    private final int index;

    public ConsolidationEntryNode(T container) {
        this(container, RowFormatType.ACCOUNT_DEPENDENT, -1);
    }

    public ConsolidationEntryNode(T container, int index) {
        this(container, RowFormatType.ACCOUNT_DEPENDENT, index);
    }

    public ConsolidationEntryNode(T container, RowFormatType rowFormatType, int index) {
        this.container = container;
        this.rowFormatType = rowFormatType;
        this.index = index;
    }

    public int getRowFormatID() {
        // A constant added to RowFormatType without a case here reaches the default and throws
        // IllegalStateException.
        switch (rowFormatType) {
            case PAINT_IN_BLACK:
                return Resources.FORMAT_CONTENT_BLACK;
            case ACCOUNT_DEPENDENT:
                // With no account, the format ID is 0.
                return container.getAccount() == null ? 0 : container.getAccount().getRowFormatID();
            default:
                throw new IllegalStateException("snh");
        }
    }

    @NotNull
    public Symbol getSymbol() {
        return container.getAccount() != null ? container.getAccount().getSymbol() : Symbol.EMPTY_16;
    }

    public T getContainer() {
        return container;
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext dataFormatContext) {
        if (getContainer().getAccount() == null) {
            return Text.NIL;
        }
        return ModelLocaleManager.getInstance().translate(getContainer().getAccount().getObjectID(), getContainer().getAccount().getNameData(), dataFormatContext);
    }

    @NotNull
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @Override
    public String toString() {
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

    public int getIndex() {
        return index;
    }

    @Override
    public int hashCode() {
        // Equal nodes share the index and an equal container, so their products match and hashCode
        // stays consistent with equals.
        return (container.hashCode() * index);
    }

    @Override
    public boolean equals(Object obj) {
        // Instances of any two ConsolidationEntryNode subclasses may compare equal; the row format
        // type is not part of equality.
        if (!(obj instanceof ConsolidationEntryNode)) {
            return false;
        }
        ConsolidationEntryNode other = (ConsolidationEntryNode) obj;
        // The index is compared first, so nodes for the same container at different indexes
        // differ; for example, index 2 against index -1 returns false without touching the
        // containers.
        if (index != other.index) {
            return false;
        }
        return container.equals(other.getContainer());
    }

    /**
     * PAINT_IN_BLACK fixes the black content format, while ACCOUNT_DEPENDENT uses the account's
     * format.
     */
    public enum RowFormatType {
        PAINT_IN_BLACK,
        ACCOUNT_DEPENDENT
    }
}
