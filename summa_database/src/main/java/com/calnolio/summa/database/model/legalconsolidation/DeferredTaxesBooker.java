/*
 * Base class for booking deferred taxes in two steps. calculateValueMap computes a deferred tax
 * balance per period through DeferredTaxesCalculator. doBookValueMap then sums the rounded values
 * and books them as one entry through the SchukoWizardBookingHandler on the cancellation business
 * event. The booking type chooses the account detail and the sign: BALANCE uses the balance detail
 * with sign +1 and may switch to the negative-balance detail, while DELTA uses the delta detail
 * with sign -1. Both steps should receive the same last month and periods, because the sum looks
 * up the map by those keys.
 */
package com.calnolio.summa.database.model.legalconsolidation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Booking of deferred taxes.
 * 
 */
public abstract class DeferredTaxesBooker {

    /**
     * Account detail for positive balances; the other two details cover negative balances and
     * deltas.
     */
    private final ExtendedBookingDataDetail balanceBookingDetail;

    private final ExtendedBookingDataDetail negativeBalanceBookingDetail;

    private final ExtendedBookingDataDetail deltaBookingDetail;

    private final LegalConsolidationCancellationBE cancellationBE;

    private final SchukoWizardBookingHandler bookingHandler;

    private final ProfitCenter profitCenter;

    protected DeferredTaxesBooker(ExtendedBookingDataDetail balanceBookingDetail, ExtendedBookingDataDetail negativeBalanceBookingDetail,
            ExtendedBookingDataDetail deltaBookingDetail, LegalConsolidationCancellationBE cancellationBE,
            SchukoWizardBookingHandler bookingHandler, ProfitCenter profitCenter) {
        this.balanceBookingDetail = balanceBookingDetail;
        this.negativeBalanceBookingDetail = negativeBalanceBookingDetail;
        this.deltaBookingDetail = deltaBookingDetail;
        this.cancellationBE = cancellationBE;
        this.bookingHandler = bookingHandler;
        this.profitCenter = profitCenter;
    }

    /**
     * Deferred taxes count as valid only when all three details have a bookable account.
     */
    protected final boolean isDeferredTaxesValid() {
        return balanceBookingDetail.getBookableAccount() != null && negativeBalanceBookingDetail.getBookableAccount() != null
                && deltaBookingDetail.getBookableAccount() != null;
    }

    protected final LegalConsolidationCancellationBE getCancellationBE() {
        return cancellationBE;
    }

    protected final Map<Period, Long> calculateValueMap(Month lastMonthInFiscalPeriod, Period[] periods, double taxRate,
            EntryIteratorCreator entryIteratorCreator, double deferredTaxesBeginPortion, double deferredTaxesEndPortion,
            boolean isTaxRateIntramonthlyInterpolation, boolean deferredTaxesPeriodsOnlyForSpecifiedPeriods) {
        // With no periods given, only the last month of the fiscal period is calculated, and that
        // month becomes the single map key.
        if (periods == null) {
            periods = new Period[] { lastMonthInFiscalPeriod };
        }
        Map<Period, Long> result = new HashMap<>();
        for (Period period : periods) {
            // A fresh iterator is created for each period, because an iterator can be traversed
            // only once and each calculation must start from the first entry.
            Long value = DeferredTaxesCalculator.getDeferredTaxSaldo(taxRate, deferredTaxesBeginPortion, deferredTaxesEndPortion,
                    entryIteratorCreator.create(), period, isTaxRateIntramonthlyInterpolation, false,
                    deferredTaxesPeriodsOnlyForSpecifiedPeriods);
            result.put(period, value);
        }
        return result;
    }

    protected final void doBookValueMap(Type valueToBook, AdditionalBookingData entityData, Map<Period, Long> valueMap,
            Month lastMonthInFiscalPeriod, Period[] periods, boolean isRoundThousands) {
        ExtendedBookingDataDetail data = Type.BALANCE == valueToBook ? balanceBookingDetail : deltaBookingDetail;
        // For DELTA the sign is flipped, so a delta of 500 is booked as -500.
        double multiply = Type.BALANCE == valueToBook ? 1 : -1;

        long sum = sumRoundedValues(valueMap, multiply, lastMonthInFiscalPeriod, periods, isRoundThousands);

        // The profit center is registered before the account and sum checks, so it is registered
        // even when nothing is booked.
        if (profitCenter != null) {
            bookingHandler.registerProfitCenter(cancellationBE, profitCenter);
        }

        // If the chosen detail has no account, or the rounded sum is 0, no entry is added.
        if (data.getBookableAccount() == null || sum == 0) {
            return;
        }
        if (Type.BALANCE == valueToBook) {
            // For example, a BALANCE sum of -1200 moves to the negative-balance account when one
            // is set; otherwise it stays on the balance account as -1200.
            if (sum < 0 && negativeBalanceBookingDetail != null && negativeBalanceBookingDetail.getBookableAccount() != null) {
                data = negativeBalanceBookingDetail;
            }
        }
        
        // The account, and the partner when there is one, are registered with the handler before
        // the entry is added.
        bookingHandler.registerAccount(cancellationBE, data.getBookableAccount());
        if (data.getLegalEntityPartner() != null) {
            bookingHandler.registerLegalEntityPartner(cancellationBE, data.getLegalEntityPartner());
        }
        // One entry is booked, dated at the last month of the fiscal period, holding the total
        // over all filtered periods.
        bookingHandler.addEntry(data.getBookableAccount(), data.getTransactionType(), data.getLegalEntityPartner(),
                lastMonthInFiscalPeriod, sum, entityData);
    }
    
    private long sumRoundedValues(Map<Period, Long> valueMap, double multiply, Month lastMonthInFiscalPeriod, Period[] filter,
            boolean isRoundThousands) {
        // With a filter, each listed period is rounded on its own before summing. For example, two
        // periods rounded to 1000 and 2000 give a sum of 3000.
        if (filter != null) {
            long sum = 0;
            for (Period period : filter) {
                Long value = valueMap.get(period);
                Long roundedFixValue = MathUtil.legacyRound(value * multiply, isRoundThousands);
                sum += roundedFixValue == null ? 0.0 : roundedFixValue;
            }
            return sum;
        } else {
            // Without a filter only the last month's value counts, and a missing key gives 0.
            return !valueMap.containsKey(lastMonthInFiscalPeriod) ? 0 : MathUtil.legacyRound(
                            valueMap.get(lastMonthInFiscalPeriod) * multiply, isRoundThousands);
        }
    }

    /**
     * Supplies a new entry iterator on each call, because calculateValueMap asks for one per
     * period.
     */
    public interface EntryIteratorCreator {
        Iterator<? extends DeferredTaxesCalculator.DataProvider> create();
    }
    
    /**
     * Selects the account detail and the sign used by doBookValueMap.
     */
    public enum Type {
        BALANCE,
        DELTA;
    }
    
}
