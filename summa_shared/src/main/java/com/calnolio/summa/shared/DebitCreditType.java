/*
 * Lists the debit, credit and undefined sides, each with a label and a value-type label that are
 * rendered as display strings through DisplayDataFormatContextManager.
 */
package com.calnolio.summa.shared;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public enum DebitCreditType
{
    DEBIT(UIText.DE("Soll"), UIText.DE("Soll-Wert")),
    CREDIT(UIText.DE("Haben"),  UIText.DE("Haben-Wert")),
    NONE(UIText.GLOBAL("Undefiniert"),  UIText.GLOBAL("Undefiniert"));

    private final UIText viewData;
    private final UIText displayValueType;

    private DebitCreditType(@NotNull UIText viewData, @NotNull UIText displayValueType) {
        this.viewData = viewData;
        this.displayValueType = displayValueType;
    }

    public String toString()
    {
        return DisplayDataFormatContextManager.toDisplayString((Data) viewData);
    }

    @NotNull
	public UIText getViewData() {
		return viewData;
	}

    public DebitCreditType getOpposite() {
        // Any constant other than DEBIT, NONE included, yields DEBIT.
        return this == DEBIT ? CREDIT : DEBIT;
    }

    public String getDisplayValueTypeString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayValueType);
    }

    public static DebitCreditType getDebitCreditTypeFor(String value) {
        // Accepts "DEBIT_VALUE" and "CREDIT_VALUE" as aliases. Any other string goes to valueOf,
        // so constant names such as "NONE" also work, and an unknown name throws
        // IllegalArgumentException.
        return Util.equals("DEBIT_VALUE", value) ? DEBIT :
            (Util.equals("CREDIT_VALUE", value) ? CREDIT : DebitCreditType.valueOf(value));
    }
}
