package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.summa.shared.container.SuSaDocument;

import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Text;
import ln.base_data.time.point.Month;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder for BusinessEvent, appends Entries of BusinessEvent by adding given accounting values repeatedly.
 *
 */
class BusinessEventBuilder {

    /**
     * The BusinessEvent to which the entries are added.
     */
    private final SuSaDocument.BusinessEvent bookingEvent;

    /** Number of decimal digits in accounting values. */
    private final int decimals;

    /** Name of Profit Center for which the BusinessEvent is generated. */
    private final String profitCenterName;

    /** Given descriptive name to display on import e.g. of Booking Circle. Can be null. */
    private final String displayName;

    /**
     * State of total of added accounting values. Used to compensate a remaining difference with an {@link
     * com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent.Entry} on a balancing account.
     */
    private long runningTotal;

    BusinessEventBuilder(@NotNull final SuSaDocument.BusinessEvent bookingEvent,
                         final int decimals,
                         @NotNull final String profitCenterName,
                         @Nullable final String displayName) {
        this.bookingEvent = bookingEvent;
        this.decimals = decimals;
        this.profitCenterName = profitCenterName;
        this.displayName = displayName;
        this.runningTotal = 0L;
    }

    /**
     * The entry uses the profitCenterName passed here, not the field; the field is used only for
     * the balancing entry. A null transaction type or partner is left unset on the entry.
     */
    void addEntry(final String profitCenterName,
                  final String transactionType,
                  final String legalEntityPartner,
                  final String accountName,
                  final double l) {
        final SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
        entry.setProfitCenterName(profitCenterName);
        if (transactionType != null) {
            entry.setTransactionType(transactionType);
        }
        if (legalEntityPartner != null) {
            entry.setLegalEntityPartner(legalEntityPartner);
        }
        entry.setAccountName(accountName);
        entry.setDoubleValue(l);
        // Summing in integer units of the last decimal keeps the total exact where doubles drift:
        // with decimals 2, 0.1 and 0.2 add 10 and 20 units, exactly 30, while their double sum is
        // 0.30000000000000004.
        runningTotal += Math.round(l * Math.pow(10, decimals));
        bookingEvent.addEntry(entry);
    }

    SuSaDocument.BusinessEvent getBookingEvent() {
        return bookingEvent;
    }

    void appendDifferenceWarning(final String neutralizedAccountName, final MessageAppender warnings) {
        if (runningTotal != 0L) {
            // Difference to compensate is not zero, append Entry to compensate
            final double booking = -runningTotal / Math.pow(10, decimals);
            final SuSaDocument.BusinessEvent.Entry entry = new SuSaDocument.BusinessEvent.Entry();
            entry.setProfitCenterName(profitCenterName);
            entry.setAccountName(neutralizedAccountName);
            entry.setDoubleValue(booking);
            bookingEvent.addEntry(entry);

            // The warning names displayName if set, otherwise the profit center name.
            warnings.appendWarning(UITextBlock.textDE("Der Datenimport für den Buchungskreis '%1' enthält für den " +
                    "Monat %2 eine Differenz in Höhe von %3.\nDie Differenz wird auf das Konto '%4' gebucht!")
                    .param("%1", Text.safeValueOf(displayName != null ? displayName : profitCenterName))
                    .param("%2", Month.TYPE.convert(bookingEvent.getBookingDay()))
                    .param("%3", new FormattedNumber(booking, decimals, true).toData())
                    .param("%4", Text.safeValueOf(neutralizedAccountName))
                    .build());
        }
    }

}
