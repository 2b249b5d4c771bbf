/*
 * Plugs Navision into the external booking driller by supplying its master and detail row loaders,
 * each built around this driller's context. It also defines two technical-configuration key names,
 * one for the partner's account type and one for the partner code.
 */
package com.calnolio.summa.parser.navision;

import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;

/**
 * Implementation des externen Bookingdrillers für Navision
 */
public class NavisionExternalBookingDriller extends AbstractExternalBookingDriller
{
    /**
     * Kontenart des Partners als technische Konfiguration
     */
    public static final String TECHNICAL_CONFIG_ACCOUNT_TYPE_PARTNER = "TechnicalConfigAccountTypePartner";
    /**
     *	Technische Konfiguration für den Partnercode
     */
    public static final String TECHNICAL_CONFIG_PARTNER_CODE = "TechnicalConfigPartnerCode";

    @Override
    protected AbstractMasterRowLoader getExternalBookingDrillerMasterRowLoader(UserAbortController abortController, StatusListener statusListener)
    {
        // A new master loader is created on each call. Its handled-combination checker and its
        // report columns therefore start fresh for every load.
        return new NavisionCompanyMasterRowLoader(getDrillerContext(), abortController, statusListener);
    }

    @Override
    protected AbstractDetailRowLoader getExternalBookingDrillerDetailRowLoader(UserAbortController abortController)
    {
        return new NavisionExternalBookingDrillerDetailRowLoader(getDrillerContext(), abortController);
    }
}
