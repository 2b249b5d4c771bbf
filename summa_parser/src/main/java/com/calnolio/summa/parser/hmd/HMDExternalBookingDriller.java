/*
 * Plugs the HMD loaders into the generic driller. Each factory call creates a new loader with the
 * driller's context and the given abort controller. The master loader also gets the status
 * listener.
 */
package com.calnolio.summa.parser.hmd;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * ExternalBookingDriller for HMD databases.
 */

public class HMDExternalBookingDriller extends AbstractExternalBookingDriller {

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController userAbortController,
			StatusListener statusListener) {
		return new HMDMasterRowLoader(this.getDrillerContext(), userAbortController, statusListener);
	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController userAbortController) {
		return new HMDDetailRowLoader(this.getDrillerContext(), userAbortController);
	}

}
