/*
 * Link in a display-currency selection field that opens an editing dialog titled with the
 * display-currency label, backed by a dialog section of class "displayCurrency" in the currency
 * workspace. The base class calls both overridden hooks when the link is used.
 */
package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.sarah.client.misc.DialogSectionClass;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Hyperlink for the selection field in display currencys.
 */
public final class DisplayCurrencyHyperlink extends CurrencySelectionHyperlink<DisplayCurrencyTreeDataNode> {

    public DisplayCurrencyHyperlink() {
        super(UIText.DE("Anzeigewährungen bearbeiten"));
    }

    @Override
    protected SectionClass createSectionClass() {
        // The workspace OID is looked up from CurrencyClientUtil each time a section class is
        // created.
        return new DialogSectionClass("displayCurrency", UIName.DE("Anzeigewährungen"), Symbol.CURRENCY_16,
                CurrencyClientUtil.getCurrencyWorkspaceOID());
    }

    @Override
    @NotNull
    protected Data getDialogTitle() {
        return UIText.DE("Anzeigewährungen");
    }
}
