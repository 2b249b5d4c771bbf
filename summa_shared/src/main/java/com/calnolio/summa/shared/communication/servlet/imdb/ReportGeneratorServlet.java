package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.print.PrintDocument;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.container.businessevent.BusinessEventReportContainer;
import com.calnolio.summa.shared.notification.JournalKey;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Servlet which provides all actions which delegate to the report generation mechanism.
 * 
 * 
 */
@Servlet(699)
public interface ReportGeneratorServlet extends PackagedResponseServlet {

    /**
     * Read the accounts assignment report for a transient navigation folder (e.g. the contents of a
     * filter).
     * 
     * @param transientNavigationFolderOid
     *            the oid of the transient navigation folder.
     * @return a {@link PrintDocument} content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(700)
    @NotNull
    PrintDocument readAccountAssignmentReport(long transientNavigationFolderOid) throws ServerAccessException;

    /**
     * Read the counter-bookings report for a given report book and some counter-bookings.
     * 
     * @param counterBookings
     *            the counter-bookings which should be included in the report data.
     * @param reportBookOid
     *            the report book's oid.
     * @return a {@link PrintDocument} content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(701)
    @NotNull
    PrintDocument readCounterBookingReport(@NotNull List<IdentifiableView> counterBookings, long reportBookOid)
        throws ServerAccessException;

    /**
     * Read the business-event report for a given report book.
     * 
     * @param reportBookOid
     *            the report book's oid.
     * @return a {@link PrintDocument} content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(702)
    @NotNull
    PrintDocument readBusinessEventReport(long reportBookOid) throws ServerAccessException;

    /**
     * Read the business-event report for the specified data.
     * 
     * @param data
     *            the business event report data.
     * @return the report content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(703)
    @NotNull
    PrintDocument readBusinessEventReport(@NotNull BusinessEventReportContainer data) throws ServerAccessException;

    /**
     * Read the business-event report structure in the passed {@link MyReportData} with a
     * context-specific report report category, using the passed {@link JournalKey}.
     * 
     * @param data
     *            the report data structure.
     * @param key
     *            the posting list for which the report should be viewed.
     * @return the report content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(704)
    @NotNull
    PrintDocument readBusinessEventReport(@NotNull MyReportData data, @NotNull JournalKey key)
        throws ServerAccessException;

    /**
     * Read the business-event report ordered by business-event OIDs for the given set of OIDs.
     * 
     * @param beOids
     *            the OIDs of the {@link BusinessEvent}s.
     * @return a {@link PrintDocument} content.
     * @throws ServerAccessException
     */
    @Read
    @MethodKey(705)
    @NotNull
    PrintDocument readBusinessEventReport(@NotNull Set<Long> beOids) throws ServerAccessException;
}
