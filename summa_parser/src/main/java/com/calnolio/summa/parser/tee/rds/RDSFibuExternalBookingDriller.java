/*
 * Provides the RDS FiBU driller with its two loaders: a master row loader that lists bookings for
 * the drilled combinations, and a detail row loader that fetches the lines of one booking. Both
 * work from the driller's context; the master loader receives the driller itself and reads that
 * context from it.
 */
package com.calnolio.summa.parser.tee.rds;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

@SuppressWarnings("javadoc")
public class RDSFibuExternalBookingDriller extends AbstractExternalBookingDriller {

    protected static final String TECHNICAL_CONFIG_LOCATION = "location";
    protected static final String TECHNICAL_CONFIG_APPEND_PARTNERCODE = "appendPartnerCode";
    protected static final String TECHNICAL_CONFIG_PARTNERCODE = "partnerCode";

    @Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(
            UserAbortController abortController, StatusListener statusListener) {
        return new RDSFibuMasterRowLoader(abortController, statusListener, this);
    }

    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController userAbortController) {
        return new RDSFibuExternalBookingDrillerDetailRowLoader(getDrillerContext(), userAbortController);
    }
}
