/*
 * Supplies the two row loaders of the drill-down, both built on this driller's context. The master
 * row loader also receives the status listener. The detail row loader, which lists the postings of
 * one transaction, gets only the abort controller.
 */
package com.calnolio.summa.parser.sage.officeline;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * Erzeugt die Zeilenlader für den Drill-Down von Sage Office Line.
 *
 */
public class SageOfficeLineExternalBookingDriller extends AbstractExternalBookingDriller {

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController userAbortController,
			StatusListener statusListener) {
		return new OfficeLineBookingDrillerLoader(getDrillerContext(),userAbortController, statusListener);

	}

	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(
			UserAbortController userAbortController) {
		return new SageOfficeLineDetailRowLoader(getDrillerContext(),userAbortController);
	}

}
