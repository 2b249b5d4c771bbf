/*
 * Runs a report search over one journal's business events. The constructor resolves the journal
 * from the financial area and time level named in the key, and resolves the valuation levels
 * listed in the report data. search goes through every event, skips invisible ones and keeps those
 * that pass matchesFilter, checked against the current user's permissions.
 */
package com.calnolio.summa.database.model.businessevent.report;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.permission.PermissionStore;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.InvisibleBusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.MyReportData;
import com.calnolio.summa.shared.notification.JournalKey;
import com.calnolio.user.database.model.UserModel;
import com.calnolio.user.shared.permission.UserPermissionStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.time.interval.DateInterval;

public class MyReportHelper
{
    private final MyReportData reportData;
    /**
     * Resolved once in the constructor, so each event check reuses the same entities.
     */
    private final List<ValuationLevel> valuationLevels = new ArrayList<>();
    private final Journal journal;

    public MyReportHelper(MyReportData reportData, JournalKey journalKey)
    {
        this.reportData = reportData;
        FinancialArea financialArea = (FinancialArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(journalKey.getFinancialAreaOID());
        TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(journalKey.getTimeLevelOID());
        this.journal = timeLevel.getJournal(financialArea);

        // The report data's list is treated as a list of views, and each view's object ID is
        // resolved to its entity.
        for (IdentifiableView valuationLevel : (List<IdentifiableView>) reportData.getValuationLevels())
        {
            valuationLevels.add((ValuationLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(valuationLevel.getObjectID()));
        }
    }

    public MyReportData getMyReportData()
    {
        return reportData;
    }

    public Journal getJournal()
    {
        return journal;
    }

    public List<BusinessEvent> search(int softLimit)
    {
        List<BusinessEvent> resultList = new ArrayList<>();
        Iterator<BusinessEvent> businessEvents = journal.getBusinessEvents();
        // Created once per search and shared by the permission check of every event.
        UserPermissionStore permissionStore = UserModel.currentUser().createPermissionStore();

        while (businessEvents.hasNext())
        {
            BusinessEvent be = businessEvents.next();

            if (be instanceof InvisibleBusinessEvent)
            {
                continue;
            }

            if (matchesFilter(be, permissionStore))
            {
                resultList.add(be);
            }

            // A softLimit of zero or less means no limit. Otherwise the search fails as soon as
            // the results exceed it; with a limit of 100, the 101st match throws instead of
            // returning a partial list.
            if ((softLimit > 0) && (resultList.size() > softLimit))
            {
                throw new IllegalUserActionException(UIText.DE("Zu viele Buchungen"), "KEY_ResultTooBig: " + softLimit);
            }
        }

        return resultList;
    }

    /**
     * The checks run in order and stop at the first one that fails, so permission and text checks
     * run only for events that pass the booking range.
     */
    private boolean matchesFilter(BusinessEvent be, PermissionStore permissionStore)
    {
        // 1. booking range
        DateInterval bookingRangeFilter = reportData.getBookingRange();
        // The event's day range is computed even when the filter is NIL and the range is unused.
        DateInterval businessEventDayRange = be.calculateBookedDayRange();
        // A NIL filter means no booking restriction. With a filter set, an event without booked
        // days never matches, and any overlap with the filter is enough.
        if (!bookingRangeFilter.isNIL())
        {
            if (businessEventDayRange.isNIL())
            {
                return false;
            }

            if (!businessEventDayRange.overlaps(bookingRangeFilter))
            {
                return false;
            }
        }

        // 2. permissions
        if (!be.hasUserReadPermission(permissionStore))
        {
            // An event the user may not read is dropped even if its range and text match.
            return false;
        }

        // 3. search text
        return be.containsProperties(reportData.getSearchText(), reportData.getSearchValue(), valuationLevels);
    }
}
