package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;

import com.calnolio.lisa.util.MathUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A simple wrapper class for all the interest calculation details and the summed interest.
 * <p>
 * The list of calculations returned by {@link #getInterestCalculationDetails()} is unmodifiable.
 */
public final class InterestCalculationDetailWrapper {

    private final List<InterestCalcutationDetail> details = new ArrayList<InterestCalcutationDetail>();

    /**
     * This is a live view of details, so lists handed out earlier also show details that addDetail
     * adds later.
     */
    private final List<InterestCalcutationDetail> unmodifiableDetails = Collections.unmodifiableList(details);

    /**
     * Each interest is rounded before it is summed, which can differ from rounding the sum: two
     * steps of 0.4 add up to 0, not to round(0.8) = 1.
     */
    private long totalInterest;

    /**
     * The list with all performed {@link InterestCalcutationDetail details}.
     * <p>
     * The returned list is unmodifiable.<br/>
     * 
     * @return an unmodifiable list containing all performed interest calculation details.
     */
    public List<InterestCalcutationDetail> getInterestCalculationDetails() {
        return unmodifiableDetails;
    }

    /**
     * Returns the total interest summed up over all interest calculation details. The interest of each detail is
     * rounded with {@link MathUtil#round(double)} before it is added.
     * 
     * @return the total interest
     */
    long getTotalInterest() {
        return totalInterest;
    }

    /**
     * Adds an interest calculation detail using the given base and interest rate. This will also sum up the integer
     * value (rounded) to compute the total interest.
     * <p>
     * 
     * @param base the base to calculate the interest for
     * @param rate the rate to be used
     * 
     * @return this wrapper so that calls can be chained together
     */
    InterestCalculationDetailWrapper addDetail(long base, double rate) {
        details.add(new InterestCalcutationDetail(base, rate));

        // - monthly interest, rounded
        addInterest(MathUtil.round((base) * (rate / 12)));

        return this;
    }

    private void addInterest(long interest) {
        this.totalInterest += interest;
    }

    /**
     * This class contains the interest calculation detail with the base and rate used for the calculation.
     * 
     */
    public static final class InterestCalcutationDetail {

        /**
         * Only the inputs of one step are kept. The step's interest, base * rate / 12 rounded, is
         * not stored here.
         */
        private final long base;
        private final double rate;



        /**
         * Creates a new interest calculation detail using the given calculation base and rate.
         * 
         * @param base the calculation base
         * @param rate the rate used for the calculation
         */
        public InterestCalcutationDetail(long base, double rate) {
            super();
            this.base = base;
            this.rate = rate;
        }

        /**
         * @return the base
         */
        public long getCalculationBase() {
            return base;
        }
        /**
         * @return the rate
         */
        public double getRate() {
            return rate;
        }
    }

}
