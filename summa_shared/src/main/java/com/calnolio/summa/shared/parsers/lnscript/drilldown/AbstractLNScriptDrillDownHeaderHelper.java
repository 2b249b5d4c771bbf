/*
 * Adapts the drill-down header helper interface onto one ExternalBooking by forwarding each
 * property call to that booking. Hyperlink calls also pass the handler that a subclass supplies
 * through getHyperlinkHandler. Day values are converted from the source API date into a base-data
 * date. The contexts, the booking and the DMS flag are fixed at construction and are only read
 * afterwards.
 */
package com.calnolio.summa.shared.parsers.lnscript.drilldown;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import ln.base_data.Data;
import ln.source.api.Date;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.DrillDownHeaderHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Base class, which allows to build {@link AbstractLNScriptDrillDownHeaderHelper} instances for the script result {@link ExternalBooking} class.
 */
public abstract class AbstractLNScriptDrillDownHeaderHelper implements DrillDownHeaderHelper {

	private final ExternalBookingDrillerContext drillerContext;
	private final UIContext uiContext;
	private final ExternalBooking externalBooking;
	/**
	 * Reported unchanged by supportsDMSDrillDown, so DMS drill-down support is decided once per
	 * helper instance.
	 */
	private final boolean dmsDrillDownSupported;

	public AbstractLNScriptDrillDownHeaderHelper(ExternalBookingDrillerContext drillerContext, UIContext uiContext, ExternalBooking externalBooking, boolean dmsDrillDownSupported) {
		this.drillerContext = drillerContext;
		this.uiContext = uiContext;
		this.externalBooking = externalBooking;
		this.dmsDrillDownSupported = dmsDrillDownSupported;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	@Override
	public void addHyperlinkProperty(@NotNull Data row, @NotNull Data label, String mode, int property) {
		// The handler is fetched from the subclass on every call rather than cached, so a subclass
		// may return a different handler each time.
		externalBooking.addHyperlinkProperty(row, label, mode, property, getHyperlinkHandler());
	}

	@Override
	public void addHyperlinkProperty(@NotNull Data row, @NotNull Data label, String link, String mode, int property) {
		externalBooking.addHyperlinkProperty(row, label, link, mode, property, getHyperlinkHandler());
	}

	@Override
	public void addStringProperty(@NotNull Data row, String label, int property) {
		externalBooking.addStringProperty(row, label, property);
	}

	@Override
	public void addDayProperty(@NotNull Data label, Date value, int property) {
		// Copies year, month and day into a new base-data date, so only the calendar day reaches
		// the booking.
		externalBooking.addDayProperty(label, ln.base_data.time.point.Date.valueOf(value.getYear(), value.getMonth(), value.getDay()), property);
	}

	@Override
	public boolean supportsDMSDrillDown() {
		return dmsDrillDownSupported;
	}

	/**
	 * Supplies the handler attached to every hyperlink property this helper adds; both hyperlink
	 * overloads depend on it.
	 */
	protected abstract ExternalBooking.HyperlinkProperty.HyperLinkHandler getHyperlinkHandler();

	protected ExternalBookingDrillerContext getDrillerContext() {
		return drillerContext;
	}
}
