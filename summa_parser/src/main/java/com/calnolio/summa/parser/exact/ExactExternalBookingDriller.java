/*
 * Connects the Exact JDBC parser to the generic external booking drill-down. It supplies an
 * ExactMasterRowLoader for the list of bookings and an ExactDetailRowLoader for the rows of one
 * booking. Both loaders get the same driller context from getDrillerContext.
 */
package com.calnolio.summa.parser.exact;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * ExternalBookingDriller-Implementierung für den Exact-JDBC-Parser.
 * Sie ist eine Unterklasse von
 * {@link AbstractExternalBookingDriller}.
 */
public class ExactExternalBookingDriller extends AbstractExternalBookingDriller
{
    /** {@inheritDoc} */
    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(final UserAbortController controller, final StatusListener statusListener)
    {
        // The status listener goes only to the master loader; the detail loader receives just the
        // abort controller.
        return new ExactMasterRowLoader(getDrillerContext(), controller, statusListener);
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(final UserAbortController controller)
    {
        return new ExactDetailRowLoader(getDrillerContext(), controller);
    }
}
