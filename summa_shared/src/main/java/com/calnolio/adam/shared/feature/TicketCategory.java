/*
 * Names the ticket kinds with German UI display names. toString shows the formatted display name,
 * while name() keeps the constant identifier; getDisplayName returns the raw UIName for callers
 * that format it themselves.
 */
package com.calnolio.adam.shared.feature;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;

public enum TicketCategory {
    GROOMING(UIName.DE("GroomingTicket")),
    DEVELOPMENT(UIName.DE("DevelopmentTicket")),
    QUALITY(UIName.DE("QualityTicket")),
    ACCEPTANCE(UIName.DE("AcceptanceTicket")),
    INTEGRATE(UIName.DE("IntegrateTicket")),
    DOC(UIName.DE("DocTicket"));

    private final UIName displayName;

    TicketCategory(final UIName displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Data) displayName);
    }

    public UIName getDisplayName() {
        return displayName;
    }
}
