/*
 * Explains why a business event cannot be deleted. It collects the months in which the event's
 * booking entries fall. It then asks an AuditTrailChecker, built from the event's time level, its
 * valuation level delta and its financial area, whether editing is permitted in each of those
 * months. Finally it appends a German reason paragraph and a bulleted list of the refused months
 * to the caller's list. Nothing is appended when every collected month is permitted.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.lisa.doc.html.ListBlock;
import com.calnolio.lisa.doc.html.ListBulletBlock;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.automaticbooking.CounterBooking;
import com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailChecker;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Provides util methods for audit trail checks of business events.
 *
 */
public final class BusinessEventAuditTrailUtil
{
    /**
     * All members are static; the throwing constructor keeps even reflective callers from creating
     * an instance.
     */
    private BusinessEventAuditTrailUtil()
    {
        throw new AssertionError("This class is not meant to be instantiated !!!");
    }

    /**
     * <p>
     * Adds a reason to the given list which tells in which months of the given business event the editing of business events is not
     * permitted by any audit trail, followed by a list of these months.
     * </p>
     * 
     * @param allBEChanges
     *            the list where the reason description should be stored
     * @param beChange
     *            contains the {@code BusinessEvent}, its valuation level delta and its month range
     */

    public static void fillKillRejectingReasonsWithUnauthorizedMonths(@NotNull final List<MediaBlock> allBEChanges, @NotNull final AuditTrailCheckableBusinessEvent beChange)
    {
        // A TreeSet keeps the months in Month's natural order, so the bullets come out sorted
        // without an extra step.
        final Set<Month> unauthorizedMonths = new TreeSet<>();
        final BusinessEvent be = beChange.getBusinessEvent();
        final ValuationLevelDelta valuationLevelDelta = beChange.getValuationLevelDelta();
        final MonthRange months = beChange.getMonthRange();
        // This mutable copy of the range only serves as a countdown for the early exit below. The
        // other set receives every entry month, even one outside the range, and is filtered by the
        // checker later.
        final Set<Month> monthsToCheck = new HashSet<>(Arrays.asList(months.toArray()));
        // Counter booking entries are filtered out here, so their months never reach the check.
        final Iterator<BookingEntry> allEntries = EntryManager.getEntries(be, CounterBooking.getExcludeAllCounterBookingEntriesFilter());

        // stop as soon as every month of the range has been seen
        while (allEntries.hasNext())
        {
            final BookingEntry entry = allEntries.next();
            // The entry day is converted to a data-layer month and then to a lisa Month, so it can
            // be compared by equality with the range's months.
            final com.calnolio.lisa.time.Month curMonth = LisaTimeLegacyUtil.dataMonthToLisaMonth((ln.base_data.time.point.Month) ln.base_data.time.point.Month.TYPE.convert((Data) entry.getDay()));
            unauthorizedMonths.add(curMonth);
            monthsToCheck.remove(curMonth);
            if (monthsToCheck.isEmpty()) break;
        }

        final FinancialArea financialArea = be.getFinancialArea();
        final TimeLevel timeLevel = be.getTimeLevel();
        // The checker is given exactly the collected months, the single delta and the single area,
        // which matches the per-month queries made below.
        final AuditTrailChecker<FinancialArea> checker = new AuditTrailChecker<>(timeLevel, Collections.singleton(valuationLevelDelta), unauthorizedMonths, Collections.singleton(financialArea));

        final ListBlock unAuthRows = new ListBlock(false);
        int unAuthRowCount = 0;
        // Only the first ten refused months become bullets, but the counter keeps running so the
        // total is known. For example, 13 refused months give ten bullets plus an overflow bullet
        // reading "3 weitere...".
        final int maxRows = 10;
        for (final com.calnolio.lisa.time.Month month : unauthorizedMonths)
        {
            if (!checker.isPermittedByAuditTrails(valuationLevelDelta, month, financialArea))
            {
                if (unAuthRowCount < maxRows)
                {
                    unAuthRows.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(month.getLongNumericName()))));
                }
                ++unAuthRowCount;
            }
        }

        // The list has children exactly when at least one month was refused, so a fully permitted
        // event adds nothing.
        if (unAuthRows.getChildCount() > 0)
        {
            // The singular or plural sentence is chosen from the full count, not from the bullets
            // shown; %1 is replaced by the event's model locale name.
            allBEChanges.add(new ParagraphBlock(new TextContent(UIText.iif(unAuthRowCount > 1).thenDE("Der Geschäftsvorfall '%1' kann nicht gelöscht werden, weil die Bearbeitung von Geschäftsvorfällen in folgenden Monaten von keinem Audit Trail erlaubt ist :").otherwise("Der Geschäftsvorfall '%1' kann nicht gelöscht werden, weil die Bearbeitung von Geschäftsvorfällen im folgenden Monat von keinem Audit Trail erlaubt ist :").param("%1", be.getModelLocaleName()).build())));
            if (unAuthRowCount > maxRows)
            {
                unAuthRows.addBullet(new ListBulletBlock(new ParagraphBlock(new TextContent(UIText.textDE("%1 weitere...").param("%1", Math.abs(unAuthRowCount - maxRows)).build()))));
            }
            // The paragraph is added before the list, so the reason precedes the months in the
            // caller's output.
            allBEChanges.add(unAuthRows);
        }
    }
}
