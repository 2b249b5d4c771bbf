/*
 * Immutable pair of a legal-entity-booked flag and a default-profit-center State, created inside
 * DefaultProfitCenterContainer so the booking state can be passed around on its own.
 */
package com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea;

import java.io.Serializable;

public final class BookingStateHolder implements Serializable {

    private final boolean legalEntityBooked;
    private final DefaultProfitCenterContainer.State defaultBusinessUnitState;

    public BookingStateHolder(final boolean legalEntityBooked,
            final DefaultProfitCenterContainer.State defaultBusinessUnitState) {
        this.legalEntityBooked = legalEntityBooked;
        this.defaultBusinessUnitState = defaultBusinessUnitState;
    }

    public boolean isLegalEntityBooked() {
        return legalEntityBooked;
    }

    /**
     * Returns the State handed in as defaultBusinessUnitState; DefaultProfitCenterContainer fills
     * it with the state chosen by its factory.
     */
    public DefaultProfitCenterContainer.State getDefautBusinessUnitState() {
        return defaultBusinessUnitState;
    }
}
