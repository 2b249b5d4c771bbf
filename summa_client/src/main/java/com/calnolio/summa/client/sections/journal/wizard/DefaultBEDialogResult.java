/*
 * Immutable result of the default and journal folder business event dialogs. It holds a booking
 * name, a valuation level and a transaction currency. The month range and journal folder are set
 * only through the five-argument constructor; the three-argument constructor leaves both null.
 * Several getters are aliases that return the same field.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Result of the default business event dialog.
 */
class DefaultBEDialogResult implements BEDialogResult {
    private final Name bookingName;
    private final ValuationLevelTreeDataNode valuationLevel;
    private final TransactionCurrencyTreeDataNode transactionCurrency;
    private final MonthRange monthRange;
    private final TreeDataNode journalFolder;

    DefaultBEDialogResult(@NotNull Name theBookingName,
                          ValuationLevelTreeDataNode theValuationLevel,
                          TransactionCurrencyTreeDataNode theTransactionCurrency) {
        // Passes null for the month range and folder, so getMonthRange and getJournalFolder return
        // null for results built this way.
        this(theBookingName, theValuationLevel, theTransactionCurrency, null, null);
    }

    /**
     * Used by the journal folder dialog, which also supplies the selected month range and folder.
     */
    DefaultBEDialogResult(@NotNull Name theBookingName,
                          ValuationLevelTreeDataNode theValuationLevel,
                          TransactionCurrencyTreeDataNode theTransactionCurrency,
                          final MonthRange aMonthRange,
                          final TreeDataNode aJournalFolder) {
        bookingName = theBookingName;
        valuationLevel = theValuationLevel;
        transactionCurrency = theTransactionCurrency;
        monthRange = aMonthRange;
        journalFolder = aJournalFolder;
    }

    @NotNull
    final Name getBookingName() {
        return bookingName;
    }

    /** The same as {@link #getBookingName()}. */
    @NotNull
    final Name getName() {
        return bookingName;
    }

    /** The valuation level booked into; the same as {@link #getValuationLevel()}. */
    final ValuationLevelTreeDataNode getTargetValuationLevel() {
        return valuationLevel;
    }

    final MonthRange getMonthRange() {
        // Null for results made with the three-argument constructor.
        return monthRange;
    }

    final ValuationLevelTreeDataNode getValuationLevel() {
        return valuationLevel;
    }

    final TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    final TreeDataNode getJournalFolder() {
        // Null for results made with the three-argument constructor.
        return journalFolder;
    }

    @Override
    public String toString() {
        // Only the booking name and valuation level are printed; the currency, month range and
        // folder are left out.
        return String.format("[NewDefaultBEDialogResult] booking name: %s |valuation level: %s ", bookingName, valuationLevel);
    }
}
