/*
 * Contract for an object that keeps one long value per period, as read and written by
 * LegalConsolidationValueAggregationHelper.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.lisa.time.Period;

public interface LegalConsolidationPeriodValuesOwner {

    void clearValues();

    void setValue( Period _period, long _val );

    Long getValue( Period _period );

    boolean allValuesFetchedFor( Period[] _periods );

}
