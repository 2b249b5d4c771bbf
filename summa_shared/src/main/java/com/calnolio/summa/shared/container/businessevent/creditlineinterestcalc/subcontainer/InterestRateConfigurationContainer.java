package com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.subcontainer;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Container for all {@link InterestRateContainer}s that can be used in the calculation.
 * <p>
 * Each {@link InterestRateContainer} managed by this container is stored under its end {@link Month}. A lookup for a
 * month uses the first container whose end month is not before that month.<br/>
 * 
 * {@link InterestRateConfigurationContainer#putInterestRateConfiguration(Month, long, double)} can be used to add
 * interest records for a month; the container for that month is created if needed. */
public final class InterestRateConfigurationContainer implements Serializable {

    /**
     * Sorted ascending by end month. The lookups below take the first entry whose end month is not
     * before the requested month. Example: with end months March and June, April uses June, while
     * July finds nothing and throws IllegalStateException.
     */
    private final SortedMap<Month, InterestRateContainer> containers = new TreeMap<Month, InterestRateContainer>();

    public static InterestRateConfigurationContainer createUninitializedInterestRateConfigurationContainer() {
        return new InterestRateConfigurationContainer();
    }

    private InterestRateConfigurationContainer() {}

    /**
     * from must have a container, otherwise setEndMonth is called on null. Updating the end month
     * keeps the map key equal to the container's own end month. A container already stored under
     * to is replaced.
     */
    public void moveMonth(Month from, Month to) {
        InterestRateContainer container = containers.remove(from);
        container.setEndMonth(to);

        containers.put(to, container);
    }

    /**
     * The map cannot be changed through this view, but it reflects later changes and its
     * containers stay mutable.
     */
    public Map<Month, InterestRateContainer> getInterestRateContainers() {
        return Collections.unmodifiableMap(containers);
    }

    /**
     * Puts the given interest rate for the given saldo into the container of the given month, creating that container
     * if none exists yet.
     * 
     * @param rateChangedMonth - the end month of the container the rate belongs to
     * @param saldo - one point from where the calculation for the given interest rate should start
     * @param interestRate - the interest rate
     */
    public void putInterestRateConfiguration(Month rateChangedMonth, long saldo, double interestRate) {
        // Looks up the container by the exact end month, not by the rule used in the rate lookups.
        // An existing rate under the same saldo is overwritten.
        InterestRateContainer container = getOrCreateContainer(rateChangedMonth);
        container.putInterestRate(saldo, interestRate);
    }

    /**
     * Will return the sorted saldo's for the <code>InterestRateContainer</code> corresponding to the given month.
     * 
     * @param month - the end month of the container for which the saldo's should be returned
     * 
     * @return the sorted saldo's of the container
     * 
     * @throws IllegalStateException if no container exists for the given month
     */
    public Set<Long> getSortedSaldos(Month month) {
        if (!containers.containsKey(month)) {
            throw new IllegalStateException("snh - no saldo found for given month: " + month);
        }
        // The returned key set is a view of the container's own map, in ascending order. Removing
        // keys from it removes their rates.
        return containers.get(month).getAllInterestRates().keySet();
    }

    /**
     * This method will return the interest rate for the given saldo from the first container whose end month is not
     * before the given month.
     * 
     * @param month the month to get the rate for
     * @param saldo the saldo to get the rate for
     * @return the interest rate
     */
    public double getInterestRateByMonthAndSaldo(Month month, long saldo) {
        for (Map.Entry<Month, InterestRateContainer> entry : containers.entrySet()) {
            Month container = entry.getKey();
            if (!month.after(container)) { return entry.getValue().getInterestRateBySaldo(saldo); }
        }

        throw new IllegalStateException("snh: no rate can be calculated!");
    }

    /**
     * Returns the container's own map, not a copy. InterestDetailCalculator copies it before
     * adding a key.
     */
    public NavigableMap<Long, Double> getInterestRatesByFor(Month month) {
        for (Map.Entry<Month, InterestRateContainer> entry : containers.entrySet()) {
            Month container = entry.getKey();
            if (!month.after(container)) { return entry.getValue().getAllInterestRates(); }
        }

        throw new IllegalStateException("snh: no rate can be calculated!");
    }

   
    /**
     * This method will add the given {@link InterestRateContainer} to this {@link InterestRateConfigurationContainer}
     * under its end month. A container already stored for the same end month is replaced.
     * 
     * @param interestRateContainer - the interestRateContainer that should be used to calculate the interest rate for
     *            a given month
     */
    public void addInterestRateContainer(InterestRateContainer interestRateContainer) {

        containers.put(interestRateContainer.getEndMonth(), interestRateContainer);
    }

    /**
     * Use this method to replace the interest configuration with the one provided by the <code>update</code> map.
     * 
     * @param update : the update map, holding the new configuration under "monthRangeConfiguration"
     * 
     * @precondition the user should be aware by using this method that copies of the {@link InterestRateContainer}s
     *               that the provided Map contains, will replace the current interest rate configuration!
     */
    public void doUpdateBy(Map<String, Object> update) {
        // Clearing comes first, so the value under monthRangeConfiguration must not be this
        // container, because it would be empty by the time it is read. If the key is missing, the
        // call throws NullPointerException and leaves this container empty.
        containers.clear();
        InterestRateConfigurationContainer rateContainer = ((InterestRateConfigurationContainer) update
                        .get("monthRangeConfiguration"));
        for (InterestRateContainer interestRateContainerTemp : rateContainer
                        .getAllInterestRateContainers()) {
            // Copies are stored, so later changes to the update do not reach this container.
            final InterestRateContainer interestRateContainer = interestRateContainerTemp.createCopy();
            containers.put(interestRateContainer.getEndMonth(), interestRateContainer);
        }
    }

    public Map<Long, Double> getInterestRates(Month month) {
        if (!containers.containsKey(month)) { throw new IllegalStateException(
                        "snh - no Interest rates could be found for the given month " + month); }
        return containers.get(month).getAllInterestRates();
    }

    public List<InterestRateContainer> getAllInterestRateContainers() {
        // A snapshot list in ascending end-month order. The containers in it are the live ones.
        return Collections.unmodifiableList(new ArrayList<InterestRateContainer>(containers.values()));
    }

    /**
     * Will create a copy of this InterestRateConfigurationContainer and it's containing {@link InterestRateContainer}s.
     * Because the {@link InterestRateContainer}s are not immutable, the copy can be changed without affecting the
     * current object.
     * 
     * @return a copy of this InterestRateConfigurationContainer and all it's containing data
     */
    public InterestRateConfigurationContainer createCopy() {
        InterestRateConfigurationContainer copy = InterestRateConfigurationContainer
                        .createUninitializedInterestRateConfigurationContainer();
        for (InterestRateContainer r : containers.values()) {
            InterestRateContainer cc = r.createCopy();
            copy.containers.put(cc.getEndMonth(), cc);
        }
        return copy;
    }

    /**
     * The month must have a container, and it must hold at least two rates before removal starts.
     * Rates are removed from the container's own map.
     */
    public void removeInterestRateConfigurations(Month month, Set<Long> interestRatesSaldos) {
        Map<Long, Double> interestRates = containers.get(month).getAllInterestRates();
        if (interestRates.size() <= 1) { throw new IllegalStateException(
                        "snh - the map should contains at least 2 values! "); }
        for (Long s : interestRatesSaldos) {
            long saldo = s;

            if (saldo == Long.MAX_VALUE) {
                // - for Long.MAX_VALUE the second last key is removed instead
                List<Long> saldos = new ArrayList<Long>(interestRates.keySet());
                saldo = saldos.get(saldos.size() - 2);
            }
            interestRates.remove(saldo);
        }
    }

    public void removeInterestRatesConfigurationFor(Month month) {
        containers.remove(month);
    }

    /**
     * Will move the rate stored under <code>originalValue</code> to <code>newValue</code> in the
     * <code>InterestRateContainer</code> matching the given month.
     */
    public void updateInterestRateContainer(Month month, long originalValue, long newValue) {
        // The month must have a container. If originalValue has no rate nothing changes, and a
        // rate already under newValue is overwritten.
        containers.get(month).moveInterestRate(originalValue, newValue);
    }

    public @NotNull
    UITextBlock validate(MonthRange monthRange) {

        // An empty configuration adds one message, and each end month outside the given range adds
        // one more. A null range skips the range check.
        UITextBlockGlobalBuilder builder = UITextBlockGlobalBuilder.create();
        if (containers.isEmpty()) {
            builder.append("\n- ").append((Data) UIText.DE("Es wurde kein Zinssatz angegeben!"));
        }

        if (monthRange != null) {
            for (InterestRateContainer container : containers.values()) {
                if (!monthRange.contains(container.getEndMonth())) {
                    builder.append("\n- ").append(
                                    UITextBlock.textDE("Monat %1 liegt außerhalb der Datenebene!").param("%1",
                                                    container.getEndMonth().toData()).build());
                }
            }
        }

        return builder.toUITextBlock();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        // Two containers are equal when they hold equal containers under equal end months.
        // InterestRateContainer.equals compares the end month and the rates.
        InterestRateConfigurationContainer that = (InterestRateConfigurationContainer) o;

        if (containers != null ? !containers.equals(that.containers) : that.containers != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return containers != null ? containers.hashCode() : 0;
    }

    /**
     * Matches the exact end month only, unlike the rate lookups by month.
     */
    public InterestRateContainer getInterestRateContainer(Month month) {
        if (!containers.containsKey(month)) { throw new IllegalStateException(
                        "snh - There is no corresponding InterestRateContainer instance for the given month " + month); }
        return containers.get(month);
    }

    /**
     * This method will search or create a new container for the given month
     * 
     * @param month - the month for which the container should be searched
     * @return a non-null {@link InterestRateContainer} instance
     */
    private InterestRateContainer getOrCreateContainer(Month month) {

        if (containers.containsKey(month)) { return containers.get(month); }

        // The new container's end month is month, so its key equals the requested month.
        InterestRateContainer container = InterestRateContainer.createNewContainerForMonth(month);
        containers.put(container.getEndMonth(), container);

        return container;
    }
}
