/*
 * Supplies the Axapta master and detail row loaders to the generic external booking driller. Both
 * loaders get the driller context and the caller's abort controller, and the master loader also
 * gets the status listener.
 */
package com.calnolio.summa.parser.axapta;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

public class AxaptaExternalBookingDriller extends AbstractExternalBookingDriller {

    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController request, StatusListener statusListener) {
        return new AxaptaMasterRowLoader(getDrillerContext(), request, statusListener);
    }

    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController request) {
        return new AxaptaDetailRowLoader(getDrillerContext(), request);
    }

}
