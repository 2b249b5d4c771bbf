/*
 * Provides the Profid master and detail row loaders to the generic external booking drill-down,
 * and both loaders share this driller's context. The master loader also receives the driller
 * itself, so it can take the UI context it needs for document hyperlinks.
 */
package com.calnolio.summa.parser.profid;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class ProfidExternalBookingDriller extends AbstractExternalBookingDriller {

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(
			UserAbortController controller, StatusListener statusListener) {
		return new ProfidMasterRowLoader(getDrillerContext(), controller, statusListener, this);
	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(
			UserAbortController controller) {
		return new ProfidDetailRowLoader(getDrillerContext(), controller);
	}
}
