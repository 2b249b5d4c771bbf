/*
 * Link in a transaction-currency selection field that opens an editing dialog titled with the
 * transaction-currency label, backed by a dialog section of class "transactionCurrency" in the
 * currency workspace. The base class calls both overridden hooks when the link is used.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Hyperlink for the selection field in transaction currencys.
 */
public class TransactionCurrencyHyperlink extends CurrencySelectionHyperlink<TransactionCurrencyTreeDataNode> {

    public TransactionCurrencyHyperlink() {
        super(UIText.DE("Transaktionswährungen bearbeiten"));
    }

    @Override
    protected SectionClass createSectionClass() {
        // The currency workspace OID is read from CurrencyClientUtil each time a section class is
        // created.
        return new DialogSectionClass("transactionCurrency", UIName.DE("Transaktionswährungen"), Symbol.CURRENCY_16, CurrencyClientUtil.getCurrencyWorkspaceOID());
    }

    @Override
    @NotNull
    protected Data getDialogTitle() {
        return UIText.DE("Transaktionswährungen");
    }

}
