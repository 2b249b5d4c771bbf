/*
 * Base for row loaders that fill an external booking detail report. The constructor creates the
 * detail report builder and gives it the assignment table OID from the driller context. Subclasses
 * implement loadExternalBookingDetails to fill that builder from one ExternalBooking.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import org.jetbrains.annotations.Nullable;

public abstract class AbstractDetailRowLoader extends AbstractRowLoader {
    /**
     * Created in the constructor and shared with subclasses, which fill it when loading details.
     */
    protected ExternalBookingDetailSimpleTableReportBuilder builder;

    public AbstractDetailRowLoader(ExternalBookingDrillerContext externalBookingDrillerContext, UserAbortController userAbortController,
                                   @Nullable StatusListener statusReporter) {
        super(externalBookingDrillerContext, userAbortController, statusReporter);

        this.builder = new ExternalBookingDetailSimpleTableReportBuilder();
        this.builder.setSuSaAssignmentTableOID(externalBookingDrillerContext.getSuSaAssignmentTableOID());
    }

    /**
     * Returns a container holding the detail report and whether any permission was denied. Throws
     * on a parse error or when the user aborts.
     */
    abstract protected ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger processLogger, UIContext uiContext,
                                                                                                ExternalBooking details, String importType)
        throws ImportParseException, UserAbortedException;
}
