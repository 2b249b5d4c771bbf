/*
 * Drill-down header helper for DMS bookings. It passes its arguments to the base helper and
 * supplies a DMS hyperlink handler.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.parser.externalbooking.DMSDrillDownHyperlinkHandler;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;
import com.calnolio.summa.shared.parsers.lnscript.drilldown.AbstractLNScriptDrillDownHeaderHelper;

public class LNScriptDMSDrillDownHeaderHelper extends AbstractLNScriptDrillDownHeaderHelper {

    private DMSDrillDownHyperlinkHandler hyperlinkHandler;

    public LNScriptDMSDrillDownHeaderHelper(
            ExternalBookingDrillerContext drillerContext,
            UIContext uiContext,
            ExternalBooking booking,
            boolean initData) {
        super(drillerContext, uiContext, booking, initData);
    }

    public ExternalBooking.HyperlinkProperty.HyperLinkHandler getHyperlinkHandler() {
        // The handler is created on the first request from the base helper's driller context and
        // UI context, then reused on later calls, with no synchronization.
        if (hyperlinkHandler == null) {
            hyperlinkHandler = new DMSDrillDownHyperlinkHandler(getDrillerContext(), getUIContext());
        }
        return hyperlinkHandler;
    }
}
