/*
 * Wires the generic external booking drill-down to the NavisionCSIDE master and detail row
 * loaders, both built on the same driller context.
 */
package com.calnolio.summa.parser.navision.cside;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class NavisionCSIDEExternalBookingDriller extends AbstractExternalBookingDriller {
	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(
			final UserAbortController userAbortController, final StatusListener statusListener) {
		// The master loader also receives the status listener; the detail loader below gets only
		// the abort controller.
		return new NavisionCSIDEMasterRowLoader(getDrillerContext(), userAbortController, statusListener);
	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(
			final UserAbortController userAbortController) {
		return new NavisionCSIDEDetailRowLoader(getDrillerContext(), userAbortController);
	}
}
