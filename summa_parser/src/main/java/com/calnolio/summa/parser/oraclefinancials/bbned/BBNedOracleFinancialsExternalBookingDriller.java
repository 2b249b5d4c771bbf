/*
 * Connects the shared drill-down flow to the BBNed Oracle Financials loaders. For each request,
 * the base driller asks for a master row loader and a detail row loader, and this class creates
 * new instances of both. Each loader receives this driller's context and the given abort
 * controller, and the master loader also gets the status listener.
 */
package com.calnolio.summa.parser.oraclefinancials.bbned;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class BBNedOracleFinancialsExternalBookingDriller extends AbstractExternalBookingDriller {

    public BBNedOracleFinancialsExternalBookingDriller() {
    }

    /**
     * Creates a new master loader on each call, sharing this driller's context.
     */
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController controller, StatusListener statusListener) {
        return new BBNedOracleFinancialsMasterRowLoader(this.getDrillerContext(), controller, statusListener);
    }

    /**
     * Creates a new detail loader on each call; the loader still needs its init call before it can
     * run queries.
     */
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController controller) {
        return new BBNedOracleFinancialsDetailRowLoader(this.getDrillerContext(), controller);
    }

    public static final String TECHNICAL_CONFIG_BASE_ACCOUNT_FLAG = "flag";

}
