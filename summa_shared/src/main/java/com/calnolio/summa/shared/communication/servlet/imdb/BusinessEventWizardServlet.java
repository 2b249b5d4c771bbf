/*
 * Declares a servlet contract with a single read operation. That operation returns a
 * DefaultBEContainer for one business event type, built from a name, company, guide period,
 * accounting period and handler oids, and the caller's final consolidation wizard state.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.CancelBookingOption;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.DefaultBEType;
import com.calnolio.summa.shared.container.wizard.FinalConsolidationWizardContainer;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The servlet key 706 and the method key 707 are plain literals in the annotations, so changing
 * either changes the key this contract is labelled with.
 */
@Servlet( 706 )
public interface BusinessEventWizardServlet extends PackagedResponseServlet {

    /**
     * The oids are primitive longs and cannot be null, but aUserOid is a boxed Long marked
     * nullable and aCancelBookingOption may also be null. The wizard container must always be
     * supplied, and the result is marked never null.
     */
    @Read
    @MethodKey( 707 )
    @NotNull
    public DefaultBEContainer readDefaultBEContainer( final Name aName, final long aCompanyOid, final long aGuidePeriodOid,
            final long aAccountingPeriodOid, final DefaultBEType aBusinessEventType,
            @Nullable final CancelBookingOption aCancelBookingOption, final long aBusinessEventHandlerOid,
            @NotNull final FinalConsolidationWizardContainer aWizard, @Nullable final Long aUserOid ) throws ServerAccessException;

}
