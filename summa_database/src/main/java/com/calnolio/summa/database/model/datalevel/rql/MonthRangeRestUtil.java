/*
 * Turns the from and to posting periods of REST update messages into a MonthRange. Each of the
 * four update overloads reads both periods from its message type, falling back to the start and
 * end of the current range, and all of them build the result through createMonthRange. That method
 * rejects NIL periods and builds the first and last month from year and period in year.
 */
package com.calnolio.summa.database.model.datalevel.rql;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.lisa.time.LisaTimeLegacyUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.summa.database.model.datalevel.rql._message._ActualTimeLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql._message._PlanningTimeLevelRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message._ConsolidatedStatementRQLCapable;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message._SmartAccountingStatementRQLCapable;

import ln.base_data.i18n.UIText;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.time.interval.MonthInterval;

import calnolio.api.rest.exceptions.ResourceException;

/**
 * Holds only static helpers and cannot be instantiated.
 */
public final class MonthRangeRestUtil {
    
    private MonthRangeRestUtil() {
        // Throwing here also blocks instantiation through reflection.
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }


    /**
     * Package-private, used from PlanningTimeLevelRQLCapable.update; the overload for actual time
     * levels below works the same way.
     */
    static MonthRange retrieveMonthRangeFromUpdate(_PlanningTimeLevelRQLCapable.Update update, MonthRange monthRange)
            throws ResourceException {
        return createMonthRange(update.getPeriodFrom(startPeriod(monthRange)), update.getPeriodTo(endPeriod(monthRange)));
    }

    static MonthRange retrieveMonthRangeFromUpdate(_ActualTimeLevelRQLCapable.Update update, MonthRange monthRange)
            throws ResourceException {
        return createMonthRange(update.getPeriodFrom(startPeriod(monthRange)), update.getPeriodTo(endPeriod(monthRange)));
    }
    
    public static MonthRange retrieveMonthRangeFromUpdateContainer(_ConsolidatedStatementRQLCapable.Update update,
            MonthRange lisaMonthRange) throws ResourceException {
        return createMonthRange(update.getPeriodFrom(startPeriod(lisaMonthRange)), update.getPeriodTo(endPeriod(lisaMonthRange)));
    }
    
    public static MonthRange retrieveMonthRangeFromUpdateContainer(_SmartAccountingStatementRQLCapable.Update update,
            MonthRange lisaMonthRange) throws ResourceException {
        return createMonthRange(update.getPeriodFrom(startPeriod(lisaMonthRange)), update.getPeriodTo(endPeriod(lisaMonthRange)));
    }
    
    public static MonthRange createMonthRange(PostingPeriod startPeriod, PostingPeriod endPeriod) {

        // The start is checked first, so when both periods are NIL only the missing start is
        // reported.
        if (startPeriod.isNIL()) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie den Beginn des Zeitraums an!"));
        }
        if (endPeriod.isNIL()) {
            throw new IllegalUserActionException(UIText.DE("Bitte geben Sie das Ende des Zeitraums an!"));
        }

        // The period in year is used as the month number, so period 3 of a year becomes month 3 of
        // that year.
        Month rstart = Month.create(startPeriod.getYear(), startPeriod.getPeriodInYear());

        Month rend = Month.create(endPeriod.getYear(), endPeriod.getPeriodInYear());

        // Start and end order is not checked here and is left to PeriodFactory.
        return PeriodFactory.createMonthRange(rstart, rend);

    }

    private static PostingPeriod startPeriod(MonthRange lisaMonthRange) {
        MonthInterval monthRange = LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(lisaMonthRange);
        // Converts the first day of the range's first month, giving the posting period that holds
        // that day.
        return (PostingPeriod) PostingPeriod.TYPE.convert(monthRange.getStart().getFirstDayOfMonth());
    }

    private static PostingPeriod endPeriod(MonthRange lisaMonthRange) {
        MonthInterval monthRange = LisaTimeLegacyUtil.lisaMonthRangeToMonthInterval(lisaMonthRange);
        // Uses the last day of the last month, so the fallback covers the whole final month.
        return (PostingPeriod) PostingPeriod.TYPE.convert(monthRange.getEnd().getLastDayOfMonth());
    }

}
