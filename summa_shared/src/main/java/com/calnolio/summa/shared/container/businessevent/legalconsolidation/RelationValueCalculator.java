/*
 * Sums the providers' values for one period, each scaled by quote and part and rounded, then
 * scales the sum by a total factor and rounds again.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;

import java.util.Iterator;

public final class RelationValueCalculator {

   public interface DataProvider {
      Long getValue(Period p);
   }

   public static long getSaldo(double quote, double part, double totalFactor, Iterator<? extends DataProvider> dataIterator, Period consoPeriod,
         boolean atFirstPeriod) {

      long deductionValues = sumValues(quote, part, dataIterator, consoPeriod, atFirstPeriod);

      // Example: a summed 250 with totalFactor 2 gives 500.0 before this final rounding.
      return MathUtil.legacyRound(deductionValues * totalFactor, atFirstPeriod);
   }

   private static long sumValues(double quote, double part, Iterator<? extends DataProvider> dataIterator, Period consoPeriod, boolean atFirstPeriod) {

      long deductionValues = 0L;
      Long value = null;
      while (dataIterator.hasNext()) {

         DataProvider valueProvider = dataIterator.next();

         value = valueProvider.getValue(consoPeriod);

         // Providers without a value for the period are skipped instead of counting as zero-valued
         // failures.
         if (value != null) {
            deductionValues = deductionValues + MathUtil.legacyRound(value * quote * part, atFirstPeriod);
         }
      }

      return deductionValues;
   }
}
