package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains the result of a credit line interest calculation.
 * <p>
 * This result contains the booking values as well as the interest calculation details and the saldo for each
 * calculated month. Booking values, interests and saldos of <code>0</code> are not stored.<br/>
 * 
 * @see CreditLineInterestBEDataProvider
 */
public final class CreditLineInterestBECalculationResult
        implements Iterable<CreditLineInterestBECalculationResult.BookingValue> {

    /**
     * BookingValue does not override equals or hashCode, so this set compares by identity: two
     * calls with equal arguments give two entries. Iteration order is not defined.
     */
    private final Set<BookingValue> bookingValues = new HashSet<BookingValue>();

    private final Map<Month, InterestCalculationDetailWrapper> interestWrappers = new HashMap<Month, InterestCalculationDetailWrapper>();

    private final Map<Month, Long> saldos = new HashMap<Month, Long>();

    /**
     * A value of 0 is dropped, so iterating never yields a zero booking.
     */
    public void addBookingValue(long accountOID, long legalEntityPartnerOID, Month month, long value) {
        if (value != 0) {
            bookingValues.add(new BookingValue(accountOID, legalEntityPartnerOID, value, month));
        }
    }

    @Override
    public Iterator<BookingValue> iterator() {
        return bookingValues.iterator();
    }

    public long getInterest(Month month) {
        return interestWrappers.containsKey(month) ? interestWrappers.get(month).getTotalInterest() : 0;
    }

    /**
     * Will return the interest calculation details for the given month, or <code>null</code> if no calculation was
     * stored for the given month.
     * 
     * @param month the month to return the calculation details for
     * 
     * @return the interest calculation details or <code>null</code>
     */
    public InterestCalculationDetailWrapper getInterestWrapper(Month month) {
        // Also null for a month whose calculated interest was 0, because putInterestWrapper does
        // not store such wrappers.
        return interestWrappers.get(month);
    }

    /**
     * Will return the base for interest calculation (the saldo of the value holder) for the given month.
     * <p />
     * 
     * @param month the month the saldo value should be returned for
     * 
     * @return the saldo valid for the given month or <code>0</code> if no saldo was stored for the month.
     */
    public long getSaldo(Month month) {
        return saldos.containsKey(month) ? saldos.get(month) : 0;
    }

    /**
     * A wrapper whose total interest is 0 is dropped along with its details. For that month
     * getInterest then returns 0 and getInterestWrapper returns null.
     */
    void putInterestWrapper(Month month, InterestCalculationDetailWrapper wrapper) {
        if (wrapper.getTotalInterest() != 0) {
            interestWrappers.put(month, wrapper);
        }
    }

    /**
     * A saldo of 0 is not stored, and getSaldo reports 0 for it anyway.
     */
    void putSaldo(Month month, long saldo) {
        if (saldo != 0) {
            saldos.put(month, saldo);
        }
    }

    /**
     * Immutable once built, and equality is object identity.
     */
    public static final class BookingValue implements Serializable {

        private final long accountOID;
        private final long legalEntityPartnerOID;
        private final long value;
        private final Month month;



        public BookingValue(long accountOID, long legalEntityPartnerOID, long value, Month month) {
            super();
            this.accountOID = accountOID;
            this.legalEntityPartnerOID = legalEntityPartnerOID;
            this.value = value;
            this.month = month;
        }

        public long getLegalEntityPartnerOID() {
            return legalEntityPartnerOID;
        }

        public long getAccountOID() {
            return accountOID;
        }

        public long getValue() {
            return value;
        }

        public Month getMonth() {
            return month;
        }

    }

}
