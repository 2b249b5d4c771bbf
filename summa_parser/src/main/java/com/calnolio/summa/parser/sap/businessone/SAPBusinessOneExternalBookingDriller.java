/*
 * Connects this source to the drill-down: the driller gives its context to a new master loader,
 * which lists journal lines per combination, and to a new detail loader, which lists the lines of
 * one transaction. Each call creates a new loader.
 */
package com.calnolio.summa.parser.sap.businessone;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class SAPBusinessOneExternalBookingDriller extends AbstractExternalBookingDriller {
	public static final String TECHNICAL_CONFIG_DATABASE_NAME = "dataBaseName";

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController abortController,
			StatusListener statusListener) {
		return new SAPBusinessOneCompanyMasterRowLoader(getDrillerContext(), abortController, statusListener);
	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController abortController) {
		return new SAPBusinessOneExternalBookingDrillerDetailRowLoader(getDrillerContext(), abortController);
	}
}
