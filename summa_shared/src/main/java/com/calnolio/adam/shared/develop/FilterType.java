/*
 * Lists the filter options offered for the backlog, each with a display text. toString renders
 * that text for the current display context, so code that needs a stable identifier uses name()
 * instead.
 */
package com.calnolio.adam.shared.develop;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * Enum for filter options for the backlog
 */
public enum FilterType {
    DEV_FEATURES(UIText.DE("Features (bis 11 Preview 1)")),
    DEV_ORDERS(UIText.DE("Entwicklungsaufträge")),
    RFCS(UIText.DE("RFCs")),
    VIDEOS(UIText.DE("Videos")),
    TRAININGS(UIText.DE("Trainings")),
    FEATURES(UIText.DE("Features")),
    SPECS(UIText.DE("Specs")),
    TICKETS(UIText.DE("Tickets"));

    private final UIText displayText;

    FilterType(UIText displayText) {
        this.displayText = displayText;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayText);
    }
}
