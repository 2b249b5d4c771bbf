/*
 * Filters sales-tax bookings by date during a balance lead-over. Each value whose probable date
 * falls inside a fixed month range is forwarded as an entry to the wrapped business-event handler,
 * and every other value is dropped without error.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_salestax.api.SalesTaxBookingHandler;

import ln.base_data.text.TextData;
import ln.base_data.time.point.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches entries to be booked to a given handler, but only those whose date lies in the given month range.
 */
final class BalanceLeadOverSalesTaxBookingHandler implements SalesTaxBookingHandler {

    private final EntryUpdateHandler.BEHandler beHandler;
    private final MonthRange monthRange;

    /**
     * The handler and the month range are fixed at construction, and every addValue call uses
     * both.
     */
    BalanceLeadOverSalesTaxBookingHandler(EntryUpdateHandler.BEHandler beHandler, MonthRange monthRange) {
        this.beHandler = beHandler;
        this.monthRange = monthRange;
    }

    @Override
    public void addValue(@NotNull Account account,
                         @Nullable ProfitCenter profitCenter,
                         @NotNull Date probableDate,
                         long amount,
                         @NotNull TextData text,
                         TransactionCurrency currency) {
        // The date is converted to a day value that the month range can test; a date outside the
        // range is silently skipped, so nothing is booked for it.
        if (monthRange.contains(LisaTimeUtil.dateToLisaDay(probableDate))) {
            // The profit center is passed on as received and may be null; the text is wrapped
            // through BookingTextData.create before being handed to the handler.
            beHandler.addEntry(account, profitCenter, probableDate, null, null, amount, BookingTextData.create(text), currency);
        }
    }
}
