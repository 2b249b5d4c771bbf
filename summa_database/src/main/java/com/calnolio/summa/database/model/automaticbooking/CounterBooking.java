/*
 * Persistent counter booking that is also a booking entry filter and a property change listener.
 * It stores the user's rules as one CounterBookingData per container value type and tracks the
 * AutoCompleteBE entries registered against it, so they can be rebooked at once or later. The
 * nested Filter separates entries by whether their additional booking data is a CounterBooking.
 * The default method checks whether a booking handler holds a master account of an expected value
 * type.
 */
package com.calnolio.summa.database.model.automaticbooking;

import com.calnolio.identifiable.database.model.listener.PersistentPropertyChangeListener;
import com.calnolio.lisa.license.License;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BookingEntryFilter;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * CounterBooking-type {@link AdditionalBookingData} holding the counter booking rules defined by the user.
 * The rules are available per value type as {@link CounterBookingData} via
 * {@link #getData(CounterBookingContainerValueType)}.
 */
@Persistent
public interface CounterBooking extends AdditionalBookingData, BookingEntryFilter, PersistentPropertyChangeListener {

    void setData(Map<CounterBookingContainerValueType, CounterBookingData> counterBookingData, CounterBooking previousCounterBooking);

    void setData(CounterBookingData data, CounterBooking previousCounterBooking);

    /**
     * The boolean rebook is passed alongside the data and previous booking.
     */
    void setDataWithoutRebook(CounterBookingData data, CounterBooking previousCounterBooking, boolean rebook);

    Map<CounterBookingContainerValueType, CounterBookingData> getData();

    CounterBookingData getData(CounterBookingContainerValueType containerValueType);

    CounterBookingOwner getOwner();

    FinancialArea getFinancialArea();

    TimeLevel getTimeLevel();

    void deregisterAutoCompleteBE(AutoCompleteBE autoCompleteBE);

    void registerAutoCompleteBE(CounterBookingData.BookingHandler bookingHandler);

    Set<AutoCompleteBE> getRegisteredAutoCompleteBEs();

    void kill();

    boolean isOwnerFolder();

    @NotNull
    Data getName();

    /**
     * Sets the data of this counter booking; the registered {@link AutoCompleteBE}s are rebooked later.
     */
    void setDataRebookLater(Set<AutoCompleteBE> registeredAutoCompleteBEs, Map<CounterBookingContainerValueType, CounterBookingData> containerIDToPreviousData
            , CounterBooking previousCounterBooking);

    boolean isLicensed(License license);

    void rebookAutoCompleteBEs();

    LNElement getXMLElement(String defaultName);

    void validateCounterBookingData(CounterBookingData persistentPartData);

    /**
     * This no-argument check is separate from isValid(BookingEntry), which comes from
     * BookingEntryFilter.
     */
    boolean isValid();

    /**
     * Filters booking entries by whether their additional booking data is a <code>CounterBooking</code>.
     */
    class Filter implements BookingEntryFilter {

        /**
         * When true, only entries whose additional booking data is a CounterBooking pass; when
         * false, only the other entries pass.
         */
        private final boolean onlyCounterBookingEntries;

        public Filter(boolean onlyCounterBookingEntries) {
            this.onlyCounterBookingEntries = onlyCounterBookingEntries;
        }

        @Override
        public boolean isValid(BookingEntry be) {
            boolean isCounterBookingEntry = be.getAdditionalBookingData() instanceof CounterBooking;
            // Comparing the two booleans covers both modes. For example, with the flag false and a
            // counter booking entry, false == true gives false, so the entry is rejected.
            return onlyCounterBookingEntries == isCounterBookingEntry;
        }
    }

    /**
     * Each call returns a new Filter instance.
     */
    static Filter getOnlyCounterBookingEntriesFilter() {
        return new Filter(true);
    }

    static Filter getExcludeAllCounterBookingEntriesFilter() {
        return new Filter(false);
    }

    interface CounterBookingDataComparable {

        boolean isEqualTo(CounterBookingData otherData);
    }

    /**
     * The handler's booking units are walked in iterator order, and the method returns true at the
     * first unit whose account maps to the expected value type. An empty handler returns false.
     */
    default boolean containsMasterAccountWithExpectedValueType(CounterBookingData.BookingHandler bookingHandler, CounterBookingContainerValueType expectedContainerValueType) {
        for (Iterator iterator = bookingHandler.iterator(); iterator.hasNext(); ) {
            CounterBookingData.BookingHandler.BookingUnit bookingUnit = (CounterBookingData.BookingHandler.BookingUnit) iterator.next();
            // Every unit's account is cast to CounterBookingOwner, so any other account type
            // throws ClassCastException. The value types are compared by reference with ==.
            if (expectedContainerValueType == AccountUtil.getCorrespondingCounterBookingContainerValueType((CounterBookingOwner) bookingUnit.getAccount())) {
                return true;
            }
        }
        return false;
    }
}
