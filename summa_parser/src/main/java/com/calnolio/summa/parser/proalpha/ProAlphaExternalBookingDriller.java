/*
 * Connects the ProAlpha row loaders to the generic external booking driller, creating a new master
 * or detail loader with the driller's context each time the base class asks for one. The two
 * package-visible constants name result columns; the detail query in this package uses the alias
 * LN_SH_KENNUNG for its debit and credit indicator.
 */
package com.calnolio.summa.parser.proalpha;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * Datenaufbereitung für ProAlpha.
 *
 */
public class ProAlphaExternalBookingDriller extends AbstractExternalBookingDriller {

    /** Spaltenbezeichnung für die Soll/Haben-Kennung. */
    static final String SH_INDICATOR_COLUMN = "LN_SH_KENNUNG";

    /** Spaltenbezeichnung für die Originalbelegnrspalte. */
    static final String ORIG_DOCUMENT_COLUMN = "LN_ORIG_BELEG";

    /** {@inheritDoc} */
    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController abortController, StatusListener statusListener) {
        // Only the master loader gets the status listener; the detail loader receives just the
        // abort controller.
        return new ProAlphaMasterRowLoader(getDrillerContext(), abortController, statusListener);
    }

    /** {@inheritDoc} */
    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController abortController) {
        return new ProAlphaDetailRowLoader(getDrillerContext(), abortController);
    }
}
