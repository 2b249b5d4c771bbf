/*
 * Drills into external bookings using loaders specific to this staging area. The base driller asks
 * for a master row loader and a detail row loader, and both are built from this driller's context.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class LNFWHExternalBookingDriller extends AbstractExternalBookingDriller{
	
	/**
	 * Package-visible field names shared with other classes in this package.
	 */
	static final String shKennungField = "LN_SH_KENNUNG";
	static final String steuerbetragField = "LN_STEUERBETRAG";
	

	@Override
	protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(final UserAbortController controller, final StatusListener statusListener) {
		// The master loader also gets the status listener and this driller.
		return new LNFWHMasterRowLoader(this.getDrillerContext(), controller, statusListener, this);
	}

	/**
	 * Unlike the master loader, the detail loader gets no status listener.
	 */
	@Override
	protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController controller) {
		return new LNFWHDetailRowLoader(this.getDrillerContext(), controller);
	}

	
}
