/*
 * For each source unit, books the gross amount (the value plus any sales tax) negatively on the
 * payment account on the unit's day, then books the tax. It then spreads the gross over partial
 * payments, posting each part positively on the account and negatively on the contra account.
 * Payment dates and shares come from a PaymentConfigCache, and every value passes through
 * addCounterBookingValue, so equal keys cumulate.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.MathUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;
import com.calnolio.summa.shared.container.automaticbooking.BasePeriodMode;

import java.util.List;

import ln.base_data.time.point.Date;

public class DelayedPaymentBookingHelper implements PaymentBookingHelper {

    private final SalesTax salesTax;
    private final Account contraAccount;
    private final Account account;
    private final int paymentDelay;
    private final PaymentConfigCache paymentConfig;

    public DelayedPaymentBookingHelper(SalesTax salesTax, Account contraAccount, Account account, int paymentDelay,
                                       BasePeriodMode basePeriodMode, List<PartialPaymentItem> partialPaymentItems,
                                       MonthRange maxBookingRange) {
        this.salesTax = salesTax;
        this.contraAccount = contraAccount;
        this.account = account;
        this.paymentDelay = paymentDelay;
        // Built once from mode, delay, partial items and maximum range, the cache supplies the
        // payment list and dates for every unit.
        this.paymentConfig =
                new PaymentConfigCache(basePeriodMode, paymentDelay, partialPaymentItems, maxBookingRange);
    }

    @Override
    public void calculateBookings(CounterBookingData.BookingHandler bookingHandler,
                                  List<CounterBookingData.BookingHandler.BookingUnit> bookingUnits) {
        CounterBookingSalesTaxBookingHandler salesTaxBookingHandler =
                new CounterBookingSalesTaxBookingHandler(bookingHandler);

        for (CounterBookingData.BookingHandler.BookingUnit currentUnit : bookingUnits) {
            Date day = currentUnit.getDay();
            ProfitCenter profitCenter = currentUnit.getProfitCenter();
            long locigalEntitiesSum = currentUnit.getValue();

            long totalSalesTaxSum = 0;
            if (salesTax != null) {
                // Example: a unit of 1000 whose tax the sales tax computes as 190 gives a total of
                // 1190.
                totalSalesTaxSum = salesTax.calculateSalesTaxValue(locigalEntitiesSum);
            }
            long totalSum = locigalEntitiesSum + totalSalesTaxSum;

            // The account receives -1190 on the unit's day. The partial payments below add +1190
            // back over their dates, so the account nets to zero while the contra account carries
            // -1190.
            bookingHandler.addCounterBookingValue(account, profitCenter, null, currentUnit.getLegalEntityPartnerItem(),
                    day, -totalSum, currentUnit.getTransactionCurrency());

            if (salesTax != null) {
                // Posting through the wrapper makes tax values cumulate in the same handler; with
                // no sales tax, the total equals the unit value.
                salesTax.bookSalesTax(salesTaxBookingHandler, profitCenter, day, totalSalesTaxSum,
                        currentUnit.getTransactionCurrency());
            }

            distributePayment(bookingHandler, profitCenter, currentUnit.getLegalEntityPartnerItem(), day, totalSum,
                              currentUnit.getTransactionCurrency());
        }
    }

    private void distributePayment(CounterBookingData.BookingHandler bookingHandler, ProfitCenter profitCenter,
                                   LegalEntityPartnerItem legalEntityPartnerItem, Date day, long sum,
                                   TransactionCurrency foreignCurrency) {
        long remainingSum = sum;
        List<PartialPaymentItem> partialPayments = paymentConfig.getPartialPaymentItemList();
        for (int index = 0; index < partialPayments.size(); index++) {
            PartialPaymentItem partialPayment = partialPayments.get(index);
            // Dates come from the cache by item index; a date outside the handler's month range is
            // dropped by addCounterBookingValue.
            Date paymentDate = paymentConfig.calcPaymentDay(day, index);

            // Example with sum 1000 and three items of 30 percent: each part is 300 and
            // remainingSum ends at 100, which the last item receives, giving 300, 300 and 400.
            long partialSum = MathUtil.round(partialPayment.getPercentage() / 100d * sum);
            remainingSum -= partialSum;
            // This leaves no residue from rounding or from percentages not adding up to 100, so
            // the last part can differ from its percentage.
            if (index == partialPayments.size() - 1) {
                // Always assign the whole sum
                partialSum += remainingSum;
            }

            // Zero parts are skipped. The partner is forwarded for the account, while the contra
            // account gets null and therefore the default partner.
            if (partialSum != 0) {
                bookingHandler.addCounterBookingValue(account, profitCenter, null, legalEntityPartnerItem,
                                                      paymentDate, partialSum, foreignCurrency);
                bookingHandler.addCounterBookingValue(contraAccount, profitCenter, null, null,
                                                      paymentDate, -partialSum, foreignCurrency);
            }
        }
    }
}
