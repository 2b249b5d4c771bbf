/*
 * Plugs the program-based loaders into the shared external booking driller. Each factory call
 * builds a new master or detail row loader on the driller's current context and the given abort
 * controller.
 */
package com.calnolio.summa.parser.apps.drilldown;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class LNProgramExternalBookingDriller extends AbstractExternalBookingDriller {

    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(final UserAbortController uc, final StatusListener sl) {
        return new LNProgramMasterRowLoader(getDrillerContext(), uc, sl);
    }

    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(final UserAbortController uc) {
        // The detail loader gets no status listener, unlike the master loader.
        return new LNProgramDetailRowLoader(getDrillerContext(), uc);
    }
}
