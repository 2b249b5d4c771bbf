/*
 * Link in a currency-conversion selection field that opens an editing dialog titled with the
 * exchange-rate label, backed by a dialog section of class "currencyConversion" in the currency
 * workspace. The base class uses the two overridden hooks for the dialog title and the section to
 * show.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Hyperlink for the selection field which allows the user to edit currency conversions.
 */
public final class CurrencyConversionHyperlink extends CurrencySelectionHyperlink<CurrencyConversionTreeDataNode> {

    public CurrencyConversionHyperlink() {
        super(UIText.DE("Wechselkurse bearbeiten"));
    }

    @Override
    @NotNull
    protected Data getDialogTitle() {
        return UIText.DE("Wechselkurse");
    }

    /**
     * The workspace OID comes from CurrencyClientUtil on each call, so a new section class is
     * created whenever the base class asks for one.
     */
    @Override
    protected SectionClass createSectionClass() {
        return new DialogSectionClass("currencyConversion", UIName.DE("Wechselkurse"), Symbol.CURRENCY_16,
                CurrencyClientUtil.getCurrencyWorkspaceOID());
    }

}
