/*
 * Plugs the Diamant master and detail row loaders into the generic external-booking driller, which
 * obtains them through these two factory methods along with its abort controller.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * External bookings driller for Diamant JDBC data sources, using the Diamant
 * master and detail row loaders.
 */
public class DiamantJDBCExternalBookingDriller extends
		AbstractExternalBookingDriller {

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(
			UserAbortController abortController, StatusListener statusListener) {
		// The master loader gets this driller itself, while the detail loader receives only the
		// driller context.
		return new DiamantMasterRowLoader(abortController, statusListener, this);
	}

	@Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController abortController) {
        return    new DiamantDetailRowLoader(getDrillerContext(), abortController);
    }
}
