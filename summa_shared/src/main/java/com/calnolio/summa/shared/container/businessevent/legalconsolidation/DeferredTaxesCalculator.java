/*
 * Computes a deferred tax amount. Each provider's value for one period is scaled by quote and part
 * and rounded, the results are summed, and the sum is multiplied by the tax rate and rounded
 * again. Providers can be limited to those with a sub-ledger account, and the sign can be flipped.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;

import java.util.Iterator;

public final class DeferredTaxesCalculator {

   public interface DataProvider {
      boolean hasSubLedgerAccount();

      Long getValue(Period p);
   }

   /**
    * Shortcut that uses a quote and part of 1 and no sign flip.
    */
   public static long getDeferredTaxSaldo(double taxRate, Iterator<? extends DataProvider> dataIterator, Period consoPeriod, boolean positiveOnly,
         boolean atFirstPeriod) {
      return getDeferredTaxSaldo(taxRate, 1d, 1d, dataIterator, consoPeriod, positiveOnly, false, atFirstPeriod);
   }

   /**
    * Steuerlatenzen: Unconsolidated saldi werden mit dem Steuersatz (tax rate) multipliziert.
    */
   public static long getDeferredTaxSaldo(double taxRate, double quote, double part, Iterator<? extends DataProvider> dataIterator, Period consoPeriod,
         boolean positiveOnly, boolean inverse, boolean atFirstPeriod) {

      // -1 makes the result negative for the inverse side.
      double factor = inverse ? -1d : 1d;

      long saldoTaxes = sumDeferredValues(dataIterator, consoPeriod, positiveOnly, quote, part, atFirstPeriod);
      // Example: a summed 1500 with taxRate 0.3 and factor -1 gives -450.0 before this final
      // rounding.
      return MathUtil.legacyRound(saldoTaxes * taxRate * factor, atFirstPeriod);
   }

   private static long sumDeferredValues(Iterator<? extends DataProvider> dataIterator, Period consoPeriod, boolean positiveOnly, double quote, double part,
         boolean atFirstPeriod) {

      long deferredValues = 0L;
      Long value = null;
      while (dataIterator.hasNext()) {

         DataProvider accountInfo = dataIterator.next();

         // if positiveOnly is true then only check for subledger accounts
         if ((positiveOnly && !accountInfo.hasSubLedgerAccount())) continue;

         value = accountInfo.getValue(consoPeriod);
         if (value != null) {
            // Each value is rounded before it is added, so the sum can differ from a single
            // rounding at the end.
            deferredValues = deferredValues + MathUtil.legacyRound(value * quote * part, atFirstPeriod);
         }
      }

      return deferredValues;
   }
}
