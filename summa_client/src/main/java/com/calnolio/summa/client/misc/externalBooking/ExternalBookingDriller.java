package com.calnolio.summa.client.misc.externalBooking;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

/**
 * Supplies the data behind the drill-down dialog. load builds the summary result once;
 * loadExternalBookingDetails fills in a single booking's header and lines on demand. The dialog
 * calls it only for bookings whose details are available but not yet loaded. Both report parse
 * failures as ImportParseException and a cancelled run as UserAbortedException.
 */
public interface ExternalBookingDriller
{
    /**
     * Initializes the driller with the information about the current drill down cell
     * @param context supplied driller context
     */
    void setContext(ExternalBookingDrillerContext context);

    /**
     * Initializes the driller with additional information from the UI
     * @param uiContext supplied UI context
     */
    void setUIContext(UIContext uiContext);

    /**
     * Does all initial loading of transaction data to create the summary report
     * @param processLogger log element to log the process to
     * @param abortController controller to manage cancellation of long running tasks
     * @param statusListener observer to display the current loading status to the user
     * @return result of the buildup
     * @throws ImportParseException parsing errors during document loading
     * @throws UserAbortedException user aborted the request
     */
    ExternalBookingDrillerResult load( ProcessLogger processLogger, UserAbortController abortController, StatusListener statusListener ) throws ImportParseException, UserAbortedException;

    /**
     * Does all loading of details for the given booking record
     * @param processLogger log element to log the process to
     * @param externalBooking external booking for which details are requested
     * @param abortController controller to manage cancellation of long running tasks
     * @throws ImportParseException parsing errors during document loading
     * @throws UserAbortedException user aborted the request
     */
    void loadExternalBookingDetails( ProcessLogger processLogger, ExternalBooking externalBooking, UserAbortController abortController ) throws ImportParseException, UserAbortedException;
}
