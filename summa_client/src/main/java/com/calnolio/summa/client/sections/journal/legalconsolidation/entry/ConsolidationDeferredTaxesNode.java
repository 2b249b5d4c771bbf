/*
 * Abstract base for deferred taxes rows under a ConsolidationHeaderDeferredTaxesNode. Subclasses
 * supply the account, partner item, transaction type, balance flag and ShowValues filter. The base
 * turns the account into the row format, symbol and translated display name, and toString formats
 * that name. Each derived value calls getAccount again, so the values agree only while getAccount
 * keeps returning the same account.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.entry;

import com.calnolio.lisa.locale.ModelLocaleManager;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.client.sections.journal.legalconsolidation.columnsupport.OptionalColumnSupportable;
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

@SuppressWarnings("UnusedDeclaration")
public abstract class ConsolidationDeferredTaxesNode implements FormatableNode, Translatable, OptionalColumnSupportable {

    /**
     * Which sign of values the row shows: ALL for deltas, chosen by the caller for balances.
     */
    public enum ShowValues {
        ALL, ONLY_POSITIVE, ONLY_NEGATIVE
    }

    private final ConsolidationHeaderDeferredTaxesNode parent;

    public ConsolidationDeferredTaxesNode(ConsolidationHeaderDeferredTaxesNode parent) {
        this.parent = parent;
    }

    public abstract boolean isBalance();

    public abstract LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem();

    public abstract TransactionTypeTreeDataNode getTransactionType();

    public abstract AccountTreeDataNode getAccount();

    public abstract ShowValues getShowValues();

    public ConsolidationHeaderDeferredTaxesNode getParent() {
        return parent;
    }

    public int getRowFormatID() {
        // Gives format 0 when there is no account.
        return getAccount() == null ? 0 : getAccount().getRowFormatID();
    }

    @NotNull
    public Symbol getSymbol() {
        return getAccount() == null ? Symbol.EMPTY_16 : getAccount().getSymbol();
    }

    @NotNull
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext dataFormatContext) {
        // Without an account, the name is Text.NIL rather than a translation.
        if (getAccount() == null) {
            return Text.NIL;
        }
        return ModelLocaleManager.getInstance().translate(getAccount().getObjectID(), getAccount().getNameData(), dataFormatContext);
    }

    @Override
    public String toString() {
        // The cast makes the method reference select the no-argument toData.
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }
}
