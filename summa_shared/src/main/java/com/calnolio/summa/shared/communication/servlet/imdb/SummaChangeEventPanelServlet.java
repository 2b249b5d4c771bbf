/*
 * Declares the servlet contract registered under @Servlet(397): one read that returns a table
 * report for a changed object, and one create call. Each method throws ServerAccessException and
 * has its own @MethodKey.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import org.jetbrains.annotations.Nullable;

/**
 * Server Servlet interface for change events.
 */
@Servlet(397)
public interface SummaChangeEventPanelServlet extends PackagedResponseServlet {

    /**
     * May return null, so callers must check. All three OIDs are primitive longs, so none can be
     * null, but their order is not checked.
     */
    @MethodKey(146)
    @Read
    @Nullable SimpleTableReport readChangeEventReportForCounterBooking(
        final long boTypeOID,
        final long changedBoOID,
        final long contextBoOID) throws ServerAccessException;

    @MethodKey(1772)
    @Create
    void createChangeEventOK(final long fwBOSubtypeOID) throws ServerAccessException;

}
