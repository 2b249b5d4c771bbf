/*
 * Months of the year, each with its calendar number from 1 for January to 12 for December and a
 * German display label.
 */
package com.calnolio.summa.shared.biintegration;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * Enumeration of the months of the year.
 */
public enum MonthEnum {

    JANUARY(1, UIText.DE("Januar")),
    FEBRUARY(2, UIText.DE("Februar")),
    MARCH(3, UIText.DE("März")),
    APRIL(4, UIText.DE("April")),
    MAY(5, UIText.DE("Mai")),
    JUNE(6, UIText.DE("Juni")),
    JULY(7, UIText.DE("Juli")),
    AUGUST(8, UIText.DE("August")),
    SEPTEMBER(9, UIText.DE("September")),
    OCTOBER(10, UIText.DE("Oktober")),
    NOVBEMBER(11, UIText.DE("November")),
    DECEMBER(12, UIText.DE("Dezember"));

    private final int month;
    private final UIText displayName;

    MonthEnum(int month, @NotNull UIText displayName) {
        this.month = month;
        this.displayName = displayName;
    }


    /**
     * Returns the 1-based number, so MARCH gives 3, while its ordinal is 2.
     */
    public int getMonth() {
        return month;
    }


    @Override
    public String toString() {

        // toString returns the formatted label, so a lookup of a constant by its name must use
        // name(), not toString().
        return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
    }

}
