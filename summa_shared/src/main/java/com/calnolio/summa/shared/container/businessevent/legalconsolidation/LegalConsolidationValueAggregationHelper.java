/*
 * Reads and writes period values on a LegalConsolidationPeriodValuesOwner. It fills gaps in
 * multi-month periods from their single months and splits month ranges into months.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;

public class LegalConsolidationValueAggregationHelper {

    /**
     * Returns the stored value if there is one; otherwise a period of several months is treated as
     * a MonthRange and its months are summed. Example: a quarter with 100 in its first month, none
     * in the second and 50 in the third yields 150. With no month values the result stays null.
     */
    public static Long getValueFromPeriodValueOwner( LegalConsolidationPeriodValuesOwner _periodValuesOwner, Period _period ) {
        Long val = _periodValuesOwner.getValue( _period );

        if ( val != null ) {
            return val;
        }

        if ( _period.getPeriodCount() > 1 ) {
            boolean oneFound = false;
            long sumVal = 0;

            // A multi-period argument that is not a MonthRange throws ClassCastException here.
            MonthRange mr = (MonthRange) _period;

            for ( int i = 0; i < mr.getMonthCount(); i++ ) {
                Long monthVal = _periodValuesOwner.getValue( mr.getMonthAt( i ) );
                if ( monthVal != null ) {
                    oneFound = true;
                    sumVal += monthVal;
                }
            }

            if ( oneFound ) {
                val = sumVal;
            }
        }

        return val;
    }

    /**
     * The period must be a MonthRange whose period count matches its month count, or the array
     * indexing fails.
     */
    public static Period[] getPeriods( Period _period ) {
        Period[] periods = new Period[_period.getPeriodCount()];

        MonthRange mr = (MonthRange) _period;
        for ( int i = 0; i < mr.getMonthCount(); i++ ) {
            periods[i] = mr.getMonthAt( i );
        }

        return periods;
    }


    /**
     * Clears the owner first only for multi-period sources, then stores zero for each sub-period
     * except the last. Example: a three-month range and 900 give 0, 0 and 900. A single period
     * just overwrites its own value and keeps the rest.
     */
    public static void clearValuesAndSetValueToLastPeriodForPeriodValueOwner( LegalConsolidationPeriodValuesOwner _periodValuesOwner, Period _sourcePeriod, long _val ) {
        if ( _sourcePeriod.getPeriodCount() > 1 ) {
            _periodValuesOwner.clearValues();

            for ( int i = 0; i < _sourcePeriod.getPeriodCount() - 1; i++ ) {
                _periodValuesOwner.setValue( _sourcePeriod.getPeriodAt( i ), 0 );
            }

            _periodValuesOwner.setValue( _sourcePeriod.getLastPeriod(), _val );
        }
        else {
            _periodValuesOwner.setValue( _sourcePeriod, _val );
        }
    }


    public static MonthRange createAggregatedMonthRange( Period[] _periods ) {
        // Runs from the first month of the first entry to the last month of the last entry. The
        // array must be non-empty and in chronological order. A single month is its own range, so the
        // values kept by month are found under it.
        if ( _periods.length == 1 && _periods[0] instanceof Month ) {
            return (Month) _periods[0];
        }
        return PeriodFactory.createMonthRange( _periods[0].getFirstMonth(), _periods[_periods.length - 1].getLastMonth() );
    }
}
