package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer.InterestRateConfigurationContainer;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Queue;
import java.util.TreeMap;

/**
 * Utility class that contains different methods to calculate the different interests.
 * 
 * 
 */
class InterestDetailCalculator {

    private InterestDetailCalculator() {
        throw new UnsupportedOperationException("Not meant to be instantiated!");
    }

    /**
     * In graduated mode the saldo is split over the rate steps of the month's configuration, with
     * one detail per step. Otherwise the whole saldo gets one detail at the single rate for that
     * saldo. A saldo of 0 takes the positive path.
     */
    static InterestCalculationDetailWrapper calculateInterestDetails(
            InterestRateConfigurationContainer interestConfigurationContainer, boolean calculateGraduatedInterests,
            Month month, long saldo) {

        if (calculateGraduatedInterests) {
            // - work on a copy, the container's map must not be modified
            NavigableMap<Long, Double> interestRates = new TreeMap<Long, Double>(interestConfigurationContainer
                            .getInterestRatesByFor(month));
            if (!interestRates.containsKey(0L)) {
                // - this is for negative values. Is ok to have also a rate for value 0 and negative values, but we must
                // have a rate from 0-x to calculate negative interests
                addZeroRateEntry(interestRates);
            }

            return saldo >= 0 ? calculatePositiveInterest(saldo, interestRates) : calculateNegativeInterest(saldo,
                            interestRates);
        } else {
            // - Single interest calculation
            double rate = interestConfigurationContainer.getInterestRateByMonthAndSaldo(month, saldo);
            return new InterestCalculationDetailWrapper().addDetail(saldo, rate);
        }

    }

    /**
     * Copies the rate of the lowest positive key to key 0, so the band just below 0 uses it.
     * Example: keys {-1000: 0.06, 5000: 0.03} gain 0: 0.03. Without a positive key there is
     * nothing to copy.
     */
    private static void addZeroRateEntry(NavigableMap<Long, Double> interestRates) {
        double rate = 0;
        boolean found = false;
        for (Map.Entry<Long, Double> entry : interestRates.entrySet()) {
            if (0 < entry.getKey()) {
                rate = entry.getValue();
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalStateException("snh - A value for the key '0' should be found!!!");
        }
        interestRates.put(0L, rate);
    }

    /**
     * Walks the bounds from 0 downwards. The rate under a key covers saldos from the next lower
     * key up to one below that key, and the lowest key's rate covers everything beneath it.
     * Example: keys {-5000: 0.08, -1000: 0.06, 0: 0.03} and saldo -3000 give -1000 at 0.03 and
     * -2000 at 0.06.
     */
    private static InterestCalculationDetailWrapper calculateNegativeInterest(long saldo,
            NavigableMap<Long, Double> interestRates) {
        assert saldo < 0;

        // now get the corresponding map that can be used to get the details from 0 down to the lowest key
        long firstKey = interestRates.firstKey();

        Map<Long, Double> stairsToRecordsFirstKey;

        if (firstKey >= 0) {
            // - no negative keys, only the rate of the first key applies
            stairsToRecordsFirstKey = Collections.singletonMap(firstKey, interestRates.get(firstKey));
        } else {
            stairsToRecordsFirstKey = interestRates.subMap(firstKey, true, 0L, true).descendingMap();
        }

        // - entries from 0 downwards: the key is the saldo bound, the value the rate used up to the next bound
        Queue<Map.Entry<Long, Double>> queue = new ArrayDeque<Map.Entry<Long, Double>>(stairsToRecordsFirstKey.entrySet());

        InterestCalculationDetailWrapper wrapper = new InterestCalculationDetailWrapper();
        // - to calculate the real amount of saldo that should use the rate, we need the sum of the previously
        // calculated saldo
        long totalSaldo = 0;
        while (!queue.isEmpty()) {
            Map.Entry<Long, Double> entry = queue.poll();
            double rate = entry.getValue();

            // A saldo exactly on a bound, such as -1000, ends with one extra detail of base 0.
            if (queue.isEmpty() || saldo > queue.peek().getKey().longValue()) {
                long base = saldo - totalSaldo;
                wrapper.addDetail(base, rate);
                break;
            } else {
                long base = queue.peek().getKey() - totalSaldo;
                wrapper.addDetail(base, rate);

                totalSaldo += base;
            }
        }

        return wrapper;
    }

    /**
     * The rate under a key covers saldos up to key - 1, and key 0 is left out here. Example: keys
     * {1000: 0.01, 5000: 0.02} and saldo 3000 give 999 at 0.01 and 2001 at 0.02. If the saldo
     * reaches the last key, the loop ends without the break and the rest above lastKey - 1 gets the
     * rate of the last key.
     */
    private static InterestCalculationDetailWrapper calculatePositiveInterest(long saldo,
            NavigableMap<Long, Double> interestRates) {
        assert saldo >= 0;

        NavigableMap<Long, Double> result = interestRates.subMap(0L, false, interestRates.lastKey(), true);

        InterestCalculationDetailWrapper wrapper = new InterestCalculationDetailWrapper();

        long totalBase = 0;
        // - we expect the entrySet to be returned in order according to its comparator
        for (Map.Entry<Long, Double> entry : result.entrySet()) {
            // the saldo bound of the current step
            long recordKey = entry.getKey();

            // the rate to be applied for the current step
            double rate = entry.getValue();

            if (saldo < recordKey) {
                long base = saldo - totalBase;
                wrapper.addDetail(base, rate);
                break;
            } else {
                // NOTE: we dont need to calculate a sub base but only need to know the exceeding amount which is
                // non-linear by definition so we need to consider the total.
                long base = (recordKey - 1) - totalBase;
                wrapper.addDetail(base, rate);
                // we need to remove 1 from the key because the key represent the starting of the new entry
                // NOTE: be aware we will not be able to get any calculation base higher then Long#MAX_VALUE-1
                // because of this -1
                totalBase += base;
            }
        }

        if (saldo >= interestRates.lastKey()) {
            wrapper.addDetail(saldo - totalBase, interestRates.lastEntry().getValue());
        }

        return wrapper;
    }

}
