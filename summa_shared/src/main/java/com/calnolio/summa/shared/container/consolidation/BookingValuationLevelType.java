/*
 * Defines three booking levels: individual statement, consolidation bookings, or both combined.
 * Each constant carries a UI text, and toString renders it through
 * DisplayDataFormatContextManager, so the label shown depends on the current display context.
 */
package com.calnolio.summa.shared.container.consolidation;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum BookingValuationLevelType {
    INDIVIDUAL_FINANCIAL_STATEMENT(UIText.DE("Einzelabschluss")),
    CONSOLIDATION_BOOKING(UIText.DE("Konsolidierungsbuchungen")),
    INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING(UIText.DE("Einzelabschluss und Konsolidierungsbuchungen"));

    private final UIText displayName;

    BookingValuationLevelType(@NotNull UIText displayName) {
        this.displayName = displayName;

    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
    }
}
