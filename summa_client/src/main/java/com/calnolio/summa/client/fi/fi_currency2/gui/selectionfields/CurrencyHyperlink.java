/*
 * Link in the configurable currency selection field that opens an editing dialog titled with the
 * transaction-currency label, backed by a dialog section of class "currency" in the currency
 * workspace.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Hyperlink for the selection field in {@link CurrencySelectionField}.
 */
public class CurrencyHyperlink extends CurrencySelectionHyperlink<TreeDataNode> {

    public CurrencyHyperlink() {
        super(UIText.DE("Elemente bearbeiten"));
    }

    /**
     * Unlike the typed hyperlinks, its section class is "currency" with the currency-conversion
     * name, while the dialog title below names transaction currencies.
     */
    @Override
    protected SectionClass createSectionClass() {
        return new DialogSectionClass("currency", UIName.DE("Währungsumrechnung"), Symbol.CURRENCY_16, CurrencyClientUtil.getCurrencyWorkspaceOID());
    }

    @Override
    @NotNull
    protected Data getDialogTitle() {
        return UIText.DE("Transaktionswährungen");
    }

}
