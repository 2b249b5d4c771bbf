/*
 * Adds no state of its own to AbstractRowLoader: the constructor passes the context, abort
 * controller and status listener straight up. Subclasses supply the master-row loading that
 * AbstractExternalBookingDriller.load calls.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

public abstract class AbstractMasterRowLoader extends AbstractRowLoader {

	public AbstractMasterRowLoader(ExternalBookingDrillerContext drillerContext, UserAbortController userAbortController, StatusListener statusListener) {
		super(drillerContext, userAbortController, statusListener);
	}
	
	
    /**
     * Called by AbstractExternalBookingDriller.load only after it has checked it is off the event
     * dispatch thread and started the logger, which is stopped once this returns or throws.
     */
    protected abstract ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger logger) throws ImportParseException, UserAbortedException;
	
	
}
