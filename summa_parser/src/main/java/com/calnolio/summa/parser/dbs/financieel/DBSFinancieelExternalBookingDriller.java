/*
 * Plugs the DBS Financieel loaders into the generic external booking drill-down. It supplies a
 * master loader that lists bookings and a detail loader that lists the lines of one booking. Both
 * loaders are built from the same driller context held by the base class.
 */
package com.calnolio.summa.parser.dbs.financieel;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * External booking driller for the DBS Financieel format.
 */
public class DBSFinancieelExternalBookingDriller extends AbstractExternalBookingDriller {
    
    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController abortController,
                                                                               StatusListener statusListener) {
        // Builds a new loader on each call, handing on the abort controller and the status
        // listener so that long queries can report progress and be cancelled.
        return new DBSFinancieelMasterRowLoader(getDrillerContext(), abortController, statusListener);
    }
    
    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController abortController) {
        return new DBSFinancieelExternalBookingDrillerDetailRowLoader(getDrillerContext(), abortController);
    }

}
