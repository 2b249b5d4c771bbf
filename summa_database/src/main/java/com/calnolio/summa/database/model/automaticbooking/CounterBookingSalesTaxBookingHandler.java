/*
 * Adapts the sales tax booking interface to a counter booking handler, so postings made by sales
 * tax calculations become cumulated counter values in that handler.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxBookingHandler;

import ln.base_data.text.TextData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@code SalesTaxBookingHandler} used for retrieving the counter booking data.
 */
final class CounterBookingSalesTaxBookingHandler implements SalesTaxBookingHandler {
    private final CounterBookingData.BookingHandler bookingHandler;

    /**
     * A {@code CounterBookingSalesTaxBookingHandler} created on the counter booking's booking handler
     * which wraps {@code bookingHandler.addCounterBookingValue}.
     */
    CounterBookingSalesTaxBookingHandler(CounterBookingData.BookingHandler bookingHandler) {
        this.bookingHandler = bookingHandler;
    }

    @Override
    public void addValue(@NotNull Account account, @Nullable ProfitCenter profitCenter, @NotNull Date day, long value, @NotNull TextData bookingTxt, TransactionCurrency transactionCurrency) {
        // Null type and partner let addCounterBookingValue pick the type from the value's sign and
        // substitute the default partner. Values dated outside the handler's month range are
        // dropped there, and the booking text is not passed on.
        bookingHandler.addCounterBookingValue(account, profitCenter, null, null, day, value, transactionCurrency);
    }
}
