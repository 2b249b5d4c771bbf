package com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.ExtendedBookingDataDetail;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.legalconsolidation.DeferredTaxesBooker;
import com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationCancellationBE;
import com.calnolio.summa.database.model.legalconsolidation.SchukoStornoBookingData;
import com.calnolio.summa.database.model.legalconsolidation.SchukoWizardBookingHandler;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.DeferredTaxesCalculator;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.i18n.UIText;

/**
 * Books deferred taxes for a {@link ConsolidationBECombination}.
 */
final class CombinationDeferredTaxesBooker extends DeferredTaxesBooker {

    /**
     * Creates a new {@link CombinationDeferredTaxesBooker}.
     * @param taxRateBalanceAccountsDetail An {@link ExtendedBookingDataDetail} for balance creation.
     * @param taxRateDeltaAccountsDetail An {@link ExtendedBookingDataDetail} for delta creation.
     * @param incomeAccountDetail An {@link ExtendedBookingDataDetail} for income creation.
     * @param legalBE The {@link LegalConsolidationCancellationBE}
     * @param taxRateHandler The {@link SchukoWizardBookingHandler}
     * @param profitCenter The {@link ProfitCenter} involved in booking.
     */
    CombinationDeferredTaxesBooker(LegalConsolidationCancellationBE legalBE,
                                   ExtendedBookingDataDetail taxRateBalanceAccountsDetail,
                                   ExtendedBookingDataDetail taxRateDeltaAccountsDetail,
                                   ExtendedBookingDataDetail incomeAccountDetail,
                                   SchukoWizardBookingHandler taxRateHandler,
                                   ProfitCenter profitCenter) {
        super(taxRateBalanceAccountsDetail, taxRateDeltaAccountsDetail, incomeAccountDetail, legalBE, taxRateHandler,
                profitCenter);
    }

    /**
     * Books deferred taxes for the data set.
     * @param storno Whether storno should be booked.
     * @param month The {@link Month} in which the deferred taxes are booked.
     * @param periods The {@link Period}s for which data get booked.
     * @param combination The {@link ConsolidationBECombination}.
     * @param bookByUserDayWithMoney Passed on to value calculation and booking.
     */
    public void book(boolean storno, Month month, Period[] periods,
                     final ConsolidationBECombination combination, boolean bookByUserDayWithMoney) {
        // When deferred taxes are not valid, nothing is booked and no booking data is built.
        if (!isDeferredTaxesValid()) return;
        AdditionalBookingData bookingData = buildBookingData(storno, combination);

        // The iterator is created on demand, so calculateValueMap starts iterating the difference
        // entries only when it asks for them.
        final DeferredTaxesBooker.EntryIteratorCreator entryIteratorCreator = new EntryIteratorCreator() {
            @Override
            public Iterator<? extends DeferredTaxesCalculator.DataProvider> create() {
                return combination.iterateDifferenceEntries();
            }
        };

        // One value map is computed once and feeds both the balance and the delta bookings below.
        Map value_map =
                calculateValueMap(month, periods, combination.getTaxRateValue(), entryIteratorCreator,
                        1.0, 1.0, true, bookByUserDayWithMoney);

        // book balance entries
        doBookValueMap(DeferredTaxesBooker.Type.BALANCE, bookingData, value_map, month, periods, bookByUserDayWithMoney);

        // book delta entries
        doBookValueMap(DeferredTaxesBooker.Type.DELTA, bookingData, value_map, month, periods, bookByUserDayWithMoney);
    }

    /**
     * The booking text names the two consolidatables, as in "A vs. B". A storno also carries the
     * cancellation BE's object ID; otherwise only the text is attached.
     */
    private AdditionalBookingData buildBookingData(boolean storno, ConsolidationBECombination combination) {
        final UIText useCase = (UIText) UIText.textGlobal("%1 vs. %2").
                param("%1", combination.getFinancialConsolidatable1().getNameData()).
                param("%2", combination.getFinancialConsolidatable2().getNameData()).build();
        return storno ? new SchukoStornoBookingData(useCase, getCancellationBE().getObjectID()) :
                        new BookingTextData(useCase);
    }
}
