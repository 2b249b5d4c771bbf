/*
 * Holds one summed amount together with the six fields that identify what it was booked on. Only
 * the amount can change, through package-private addValue. equals and hashCode ignore the amount,
 * so one Value keeps the same identity as amounts are added. compareTo gives the order in which
 * PeriodValues hands out its values.
 */
package com.calnolio.summa.parser.util.datasource;

import java.util.Objects;

import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Value implements Comparable<Value> {

    private final ProfitCenter profitCenter;
    private final TransactionType transactionType;
    private final Account account;
    private final LegalEntityPartner legalEntityPartner;
    private final String accountType;
    /**
     * Only mutable field; it grows through addValue as bookings with the same identity are summed.
     */
    private double value;
    private final String bookingText;

    Value(ProfitCenter profitCenter, TransactionType transactionType, LegalEntityPartner legalEntityPartner,  Account account, String accountType, double value, String bookingText) {
        this.profitCenter = profitCenter;
        this.transactionType = transactionType;
        this.legalEntityPartner = legalEntityPartner;
        this.account = account;
        this.accountType = accountType;
        this.value = value;
        this.bookingText = bookingText;
    }

    public ProfitCenter getProfitCenter() {
        return profitCenter;
    }

    public Account getAccount() {
        return account;
    }

    public String getAccountType() {
        return accountType;
    }

    public TransactionType getTransactionType() {
        return transactionType;
    }

    public LegalEntityPartner getLegalEntityPartner() {
        return legalEntityPartner;
    }

    public double getValue() {
        return value;
    }

    public String getBookingText() {
        return bookingText;
    }

    /**
     * Fields are compared in the listed order, and a later field decides only when all earlier
     * fields tie.
     */
    @Override
    public int compareTo(@NotNull Value o) {
        // order by account, account type, profit center, transaction type, partner and booking text
        int compare = o.account == null ? account == null ? 0 : 1 : account == null ? -1 : account.compareTo(o.account);
        if (compare == 0) {
            // Account type and booking text treat blank or whitespace-only strings like null. Two
            // non-blank strings are compared untrimmed with String.compareTo.
            compare = StringUtil.trimToNull(o.accountType) == null ? StringUtil.trimToNull(accountType) == null ? 0 : 1 : StringUtil.trimToNull(accountType) == null ? -1 : accountType.compareTo(o.accountType);
        }
        if (compare == 0) {
            compare = o.profitCenter == null ? profitCenter == null ? 0 : 1 : profitCenter == null ? -1 : profitCenter.compareTo(o.profitCenter);
        }
        if (compare == 0) {
            compare = o.transactionType == null ? transactionType == null ? 0 : 1 : transactionType == null ? -1 : transactionType.compareTo(o.transactionType);
        }
        if (compare == 0) {
            compare = o.legalEntityPartner == null ? legalEntityPartner == null ? 0 : 1 : legalEntityPartner == null ? -1 : legalEntityPartner.compareTo(o.legalEntityPartner);
        }
        if (compare == 0) {
            compare = StringUtil.trimToNull(o.bookingText) == null ? StringUtil.trimToNull(bookingText) == null ? 0 : 1 : StringUtil.trimToNull(bookingText) == null ? -1 : bookingText.compareTo(o.bookingText);
        }
        return compare;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        // the amount is not part of the identity
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Value value1 = (Value) o;
        // Compares the six identity fields with Objects.equals, so nulls match nulls, and value is
        // deliberately skipped.
        return Objects.equals(profitCenter, value1.profitCenter) && Objects.equals(transactionType, value1.transactionType) && Objects.equals(account, value1.account) && Objects.equals(legalEntityPartner, value1.legalEntityPartner) && Objects.equals(accountType, value1.accountType) && Objects.equals(bookingText, value1.bookingText);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, keeping equal Values in the same bucket whatever
        // their amounts.
        return Objects.hash(profitCenter, transactionType, account, legalEntityPartner, accountType, bookingText);
    }

    void addValue(double l) {
        // Called by PeriodValues.add when a booking hits an existing identity.
        value += l;
    }

    boolean isZero() {
        // Delegates to MathUtil.isZero; for instance, amounts 10.0 and -10.0 summed through
        // addValue are tested here.
        return MathUtil.isZero(value);
    }
}
