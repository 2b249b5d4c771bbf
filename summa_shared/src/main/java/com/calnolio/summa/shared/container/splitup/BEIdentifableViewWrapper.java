/*
 * Wraps a business event tree node and adds a storno flag and a transaction currency to it. The
 * constructor passes the event's id, name data, delegate class and URI path to the inherited
 * constructor, then calls updateBy with the event. For storno nodes the name data becomes the
 * event's name followed by " (Storno)", and getName formats that suffixed name for display.
 */
package com.calnolio.summa.shared.container.splitup;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

public class BEIdentifableViewWrapper extends TreeDataNode {
    private final boolean storno;
    private final TransactionCurrencyTreeDataNode transactionCurrency;

    public BEIdentifableViewWrapper(TreeDataNode businessEvent, boolean storno, TransactionCurrencyTreeDataNode transactionCurrency) {
        super(businessEvent.getObjectID(), businessEvent.getNameData(), businessEvent.getDelegateClass(), businessEvent.getUriPath());
        this.storno = storno;
        this.transactionCurrency = transactionCurrency;

        updateBy(businessEvent);
    }

    public boolean isStorno() {
        return storno;
    }

    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    @Override
    public String getName() {
        return DisplayDataFormatContextManager.toDisplayString(getNameData());
    }

    @Override
    public @NotNull NameData getNameData() {
        // The storno name is built anew on every call from the inherited name data.
        if (storno) {
            return (NameData) UIName.nameDE("%1 (Storno)").param("%1", super.getNameData()).build();
        }
        return super.getNameData();
    }
}
