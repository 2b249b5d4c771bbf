/*
 * Two currency conversion methods, each pairing a German display text with a fixed persistent
 * name. Storage uses the persistent name, and legacyInit maps it back. toString shows only the
 * localized text.
 */
package com.calnolio.summa.shared.fi.fi_currency2.currencyconversion;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum CalculationMethod {
    POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE(UIText.DE("Auf Belegebene mit Durchschnittskurs oder historischem Kurs"), "postingLevelWithAverageOrHistoricExchangeRate"),
    ACCOUNT_LEVEL_WITH_YTD_RATE(UIText.DE("Auf Kontoebene mit Year-To-Date-Kurs"), "accountLevelWithYearToDateExchangeRate");

    private final UIText displayText;
    private final String persistentName;

    /**
     * Only the two exact persistent names are accepted; any other string throws a
     * RuntimeException, and a null name fails on the equals call.
     */
    public static CalculationMethod legacyInit(String persistentName) {
        if (persistentName.equals("postingLevelWithAverageOrHistoricExchangeRate")) {
            return POSTING_LEVEL_WITH_AVERAGE_OR_HISTORIC_RATE;
        } else if (persistentName.equals("accountLevelWithYearToDateExchangeRate")) {
            return ACCOUNT_LEVEL_WITH_YTD_RATE;
        } else {
            throw new RuntimeException("unknown persistent name for CalculationMethod: " + persistentName);
        }
    }

    private CalculationMethod(@NotNull UIText displayText, String persistentName) {
        this.displayText = displayText;
        this.persistentName = persistentName;
    }

    /**
     * Returns the display text, not the persistent name, so stored values must come from
     * getPersistentName.
     */
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) this.displayText);
    }

    public String getPersistentName() {
        return this.persistentName;
    }
}
