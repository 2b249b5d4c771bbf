/*
 * Main consolidation types. Each has a German display name and a German label for the action that
 * creates a new one, and legacyInit maps stored names to the constants.
 */
package com.calnolio.summa.shared;

import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

public enum ConsolidationMainType
{
    LIABILITIES_CONSOLIDATION(UIName.DE("Schuldenkonsolidierung"), UIName.DE("Neue Schuldenkonsolidierung")),
    PROFIT_LOSS_CONSOLIDATION(UIName.DE("Aufwands- und Ertragskonsolidierung"), UIName.DE("Neue Aufwands- und Ertragskonsolidierung")),
    IC_PROFIT_ELIMINATION(UIName.DE("Konsolidierung der Vorräte"), UIName.DE("Neue Konsolidierung der Vorräte")),;

    private final UIName text;
    private final UIName newActionText;

    ConsolidationMainType(@NotNull UIName text, @NotNull UIName newActionText)
    {
        this.text = text;
        this.newActionText = newActionText;
    }

    @NotNull
    public UIName getText()
    {
        return this.text;
    }

    @NotNull
    public UIName getNewActionText()
    {
        return newActionText;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name throws a RuntimeException that
     * includes the name. A null name throws NullPointerException from the String switch.
     */
    public static ConsolidationMainType legacyInit(String persistentName)
    {
        switch (persistentName)
        {
            case "liabilitiesConsolidation":
                return LIABILITIES_CONSOLIDATION;
            case "profitLossConsolidation":
                return PROFIT_LOSS_CONSOLIDATION;
            case "icProfitElimination":
                return IC_PROFIT_ELIMINATION;
            default:
                throw new RuntimeException("unknown persistent name for ConsolidationMainType: " + persistentName);
        }
    }
}
