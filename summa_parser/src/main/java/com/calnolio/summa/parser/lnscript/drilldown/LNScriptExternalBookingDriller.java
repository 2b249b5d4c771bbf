/*
 * Connects the script-based loaders to the generic external booking driller: when the base class
 * asks for a master or detail row loader, one is built here from the driller's shared context and
 * the abort controller, and the master loader also gets the status listener.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class LNScriptExternalBookingDriller extends AbstractExternalBookingDriller {

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(
			UserAbortController userAbortController, StatusListener statusListener) {
		return new LNScriptMasterRowLoader(getDrillerContext(), userAbortController, statusListener);
	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(
			UserAbortController userAbortController) {
		return new LNScriptDetailRowLoader(getDrillerContext(), userAbortController);
	}

}
