package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer;

import com.calnolio.lisa.time.Month;

import java.io.Serializable;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Container for interest rate configurations.
 * <p>
 * Each {@link InterestRateContainer} holds exactly one end {@link Month} up to which the configured interest
 * records (saldo and rate) are valid.
 * <p>
 * Each {@link InterestRateContainer} holds a map of the interest record saldo's and their corresponding rate.
 * <p>
 * This container is used in the {@link InterestRateConfigurationContainer}, and only there should it be manipulated
 * with to avoid any incorrect updates.<br/>
 * 
 */
public final class InterestRateContainer implements Serializable {

    /**
     * Not final so that moveMonth can change it. It must stay equal to the key under which
     * InterestRateConfigurationContainer stores this container.
     */
    private Month endMonth;
    /**
     * Keys are exclusive upper bounds: the rate under a key applies to saldos below that key and
     * not below the next lower key. Example: {1000: 0.01, Long.MAX_VALUE: 0.02} gives 0.01 for 999
     * and 0.02 for 1000.
     */
    private final NavigableMap<Long, Double> interestRates;

    public static InterestRateContainer createNewContainerForCopy(Month endMonth,
            Map<Long, Double> interestRates) {
        // The map is copied, so the caller's map is not shared.
        return new InterestRateContainer(endMonth, new TreeMap<Long, Double>(interestRates));
    }

    public static InterestRateContainer createNewContainerForMonth(Month endMonth) {
        return new InterestRateContainer(endMonth);
    }

    
    private InterestRateContainer(Month endMonth, TreeMap<Long, Double> interestRates) {
        super();
        this.endMonth = endMonth;
        this.interestRates = interestRates;
    }

    private InterestRateContainer(Month endMonth) {
        super();
        this.endMonth = endMonth;
        this.interestRates = new TreeMap<Long, Double>();
    }

    @Override
    public String toString() {
        return new StringBuilder("Until ").append(endMonth.toString()).append(" interest rates's number: ").append(
                        interestRates.size()).toString();
    }

    public double getInterestRateBySaldo(long saldo) {

        for (Map.Entry<Long, Double> interestEntry : interestRates.entrySet()) {
            // saldo <= key - 1 is the same as saldo < key. A saldo at or above the last key finds
            // no rate and throws.
            if (saldo <= interestEntry.getKey() - 1) { return interestEntry.getValue(); }
        }

        throw new IllegalArgumentException("snh: no rate found for: " + saldo);
    }

    /**
     * Will return the collected interest rates; the returned map is the container's own map.
     * 
     * @return the interest rates mapped to their saldo configuration
     */
    public NavigableMap<Long, Double> getAllInterestRates() {
        // Changes to the returned map change this container.
        return interestRates;
    }

    public Month getEndMonth() {
        return endMonth;
    }

    void setEndMonth(Month endMonth) {
        this.endMonth = endMonth;
    }


    public InterestRateContainer createCopy() {
        return new InterestRateContainer(endMonth, new TreeMap<Long, Double>(interestRates));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        InterestRateContainer that = (InterestRateContainer) o;

        if (endMonth != null ? !endMonth.equals(that.endMonth) : that.endMonth != null) {
            return false;
        }
        if (interestRates != null ? !interestRates.equals(that.interestRates) : that.interestRates != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = endMonth != null ? endMonth.hashCode() : 0;
        result = 31 * result + (interestRates != null ? interestRates.hashCode() : 0);
        return result;
    }

    /**
     * Will put the interest rate beginning from the given saldo.
     * 
     * @param saldo - the saldo key under which this rate is stored
     * @param interestRate - the rate
     */
    void putInterestRate(long saldo, double interestRate) {
        // An existing rate under the same saldo is replaced.
        interestRates.put(saldo, interestRate);
    }

    /**
     * Does nothing if originalValue has no rate. A rate already under newValue is overwritten.
     */
    void moveInterestRate(long originalValue, long newValue) {
        Double interestRate = interestRates.remove(originalValue);

        if (interestRate != null) {
            interestRates.put(newValue, interestRate);
        }
    }
}
