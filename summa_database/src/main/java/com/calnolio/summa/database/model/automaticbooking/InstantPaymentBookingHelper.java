/*
 * Turns each requested booking unit into an immediate outflow: the gross value plus its sales tax
 * is booked negatively on one account, and the tax part is booked separately through a sales-tax
 * wrapper around the same handler. Without a sales tax the gross value alone is booked.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTax;

import java.util.List;

import ln.base_data.time.point.Date;

/**
 * {@link PaymentBookingHelper} for bookings that happen instantly
 */
public class InstantPaymentBookingHelper implements PaymentBookingHelper {
    private final SalesTax salesTax;
    private final Account account;
    private final int decimals;

    public InstantPaymentBookingHelper(SalesTax salesTax, Account account, int decimals) {
        this.salesTax = salesTax;
        this.account = account;
        this.decimals = decimals;
    }

    @Override
    public void calculateBookings(CounterBookingData.BookingHandler bookingHandler,
            List<CounterBookingData.BookingHandler.BookingUnit> requestedBookings) {
        // One wrapper serves all units so every tax booking goes through the same handler.
        CounterBookingSalesTaxBookingHandler salesTaxBookingHandler = new CounterBookingSalesTaxBookingHandler(bookingHandler);
        for (CounterBookingData.BookingHandler.BookingUnit bu : requestedBookings) {
            Date bookingDay = bu.getDay();

            long grossValue = bu.getValue();
            // Example: gross 1000 with calculateSalesTaxValue returning 190 gives a final value of
            // 1190, booked as -1190 on the account.
            long salesTaxValue = salesTax == null
                    ? 0
                    : salesTax.calculateSalesTaxValue(grossValue);
            long finalValue = grossValue + salesTaxValue;

            //book money outflow on the booking handler
            bookingHandler.addCounterBookingValue(
                    account
                    , bu.getProfitCenter()
                    , null
                    , null
                    , bookingDay
                    , -finalValue
                    , bu.getTransactionCurrency()
            );

            //calc sales tax
            if (salesTax != null) {
                // The tax amount is the same value that was added into the outflow above, so both
                // bookings agree per unit.
                salesTax.bookSalesTax(salesTaxBookingHandler, bu.getProfitCenter(), bookingDay, salesTaxValue,
                        bu.getTransactionCurrency());
            }
        }
    }
}
