/*
 * Carries the data of a planning start value synchronization business event: a synchronize flag
 * fixed at construction and a set of value items collected through addValueItem and read back
 * through getValueItemIterator. Each ValueItem is keyed by account, profit center, valuation
 * level, transaction type, legal entity partner and a transaction currency byte. It holds one long
 * value and an optional map from target display currency OID to value. The panel map hooks move no
 * data, so the container's state comes only from its constructors and addValueItem.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.MathUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class PlanningStartValueSynchronizerDataContainer<T extends PlanningStartValueSynchronizerDataContainer.ValueItem> extends BusinessEventDataContainer {

    /**
     * Stays false unless a subclass passes true through the protected constructor; the public
     * no-argument constructor leaves it false and there is no setter.
     */
    private boolean synchronize = false;
    /**
     * A HashSet, so duplicates are judged by equals and hashCode of T; ValueItem itself overrides
     * neither, so two separately created items with equal fields both stay in the set. Iteration
     * order is not the insertion order.
     */
    private final Set<T> valueItems = new HashSet<>();

    protected PlanningStartValueSynchronizerDataContainer(final boolean synchronize) {
        this.synchronize = synchronize;
    }

    public PlanningStartValueSynchronizerDataContainer() {

    }

    @Override
    @NotNull
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.PLANNING_START_VALUE_SYNC_BE;
    }


    @Override
    public boolean validate(final UIContext context) {
        return false;
    }

    @Override
    protected void doUpdateBy(final Map<String, Object> map) {

    }

    @Override
    protected void fillPanelDataMap(final Map<String, Object> map) {
    }

    public boolean isSynchronize() {
        return this.synchronize;
    }

    public void addValueItem(final T item) {
        this.valueItems.add(item);
    }

    /**
     * Returns the set's own iterator, so remove() on it removes the item from the container, and
     * calling addValueItem while iterating makes the iterator throw
     * ConcurrentModificationException on its next step.
     */
    public Iterator<T> getValueItemIterator() {
        return this.valueItems.iterator();
    }


    /**
     * One value line of the synchronization; its key fields have setters, so they can be changed
     * in place even after the item was added to a container's set.
     */
    public static class ValueItem implements Serializable {
        private long accountOID;
        private long profitCenterOID;
        private long valuationLevelOID;
        private long transactionTypeOID;
        private byte transactionCurrencyByteID;
        private long legalEntityPartnerOID;

        private boolean carriedForwardOfTypeDelta;
        private long value;
        /**
         * Null means no target currency values: setTargetDisplayCurrencyToValue stores null
         * instead of an empty map, and containsTargetCurrencyValues relies on that null check.
         */
        private Map<Long, Long> targetDisplayCurrencyToValue;

        public ValueItem(final long accountOID, final long profitCenterOID, final long valuationLevelOID,
                         final long transactionTypeOID, final long legalEntityPartnerOID,
                         final byte transactionCurrencyByteID, final boolean carriedForwardOfTypeDelta) {
            // Delegates with value 0, so such an item starts with a zero amount until setValue is
            // called.
            this(accountOID, profitCenterOID, valuationLevelOID, transactionTypeOID, legalEntityPartnerOID, transactionCurrencyByteID, carriedForwardOfTypeDelta, 0);
        }

        public ValueItem(final long accountOID, final long profitCenterOID, final long valuationLevelOID,
                         final long transactionTypeOID, final long legalEntityPartnerOID,
                         final byte transactionCurrencyByteID, final boolean carriedForwardOfTypeDelta, final long value) {
            this.accountOID = accountOID;
            this.profitCenterOID = profitCenterOID;
            this.valuationLevelOID = valuationLevelOID;
            this.transactionTypeOID = transactionTypeOID;
            this.legalEntityPartnerOID = legalEntityPartnerOID;
            this.transactionCurrencyByteID = transactionCurrencyByteID;
            this.carriedForwardOfTypeDelta = carriedForwardOfTypeDelta;
            this.value = value;
        }


        public boolean isCarriedForwardOfTypeDelta(){
            return carriedForwardOfTypeDelta;
        }

        public void setTargetDisplayCurrencyToValue(final Map<Long, Long> targetDisplayCurrencyToValue) {
            // Null and empty maps both clear the field to null, so containsTargetCurrencyValues
            // reports false for either; later changes to the caller's map do not reach this item.
            if (targetDisplayCurrencyToValue == null || targetDisplayCurrencyToValue.isEmpty()) {
                this.targetDisplayCurrencyToValue = null;
            } else {
                // shallow copy of the given map
                this.targetDisplayCurrencyToValue = new HashMap<>(targetDisplayCurrencyToValue);
            }
        }

        /**
         * Creates the map lazily on the first call; a second call with the same currency OID
         * replaces the earlier value rather than adding to it.
         */
        public void addTargetCurrencyValue(final Long currencyOID, final Long currencyValue) {
            if (this.targetDisplayCurrencyToValue == null) {// first element
                this.targetDisplayCurrencyToValue = new HashMap<>();
            }
            this.targetDisplayCurrencyToValue.put(currencyOID, currencyValue);
        }


        public long getAccountOID() {
            return this.accountOID;
        }

        public byte getTransactionCurrencyByteID() {
            return transactionCurrencyByteID;
        }

        public long getProfitCenterOID() {
            return this.profitCenterOID;
        }


        public long getValuationLevelOID() {
            return this.valuationLevelOID;
        }

        public long getLegalEntityPartnerOID() {
            return this.legalEntityPartnerOID;
        }

        public long getTransactionTypeOID() {
            return this.transactionTypeOID;
        }

        public boolean containsTargetCurrencyValues() {
            return this.targetDisplayCurrencyToValue != null;
        }

        /**
         * Returns the stored map itself, not a copy, or null when there are no target values;
         * changes made through it change this item.
         */
        public Map<Long, Long> getTargetDisplayCurrencyToValue() {
            return this.targetDisplayCurrencyToValue;
        }

        public long getValue() {
            return this.value;
        }

        public void setTransactionTypeOID(final long transactionTypeOID) {
            this.transactionTypeOID = transactionTypeOID;
        }

        public void setLegalEntityPartnerOID(final long legalEntityPartnerOID) {
            this.legalEntityPartnerOID = legalEntityPartnerOID;
        }

        public void setValuationLevelOID(final long valuationLevelOID) {
            this.valuationLevelOID = valuationLevelOID;
        }

        public void setAccountOID(final long accountOID) {
            this.accountOID = accountOID;
        }

        public void setProfitCenterOID(final long profitCenterOID) {
            this.profitCenterOID = profitCenterOID;
        }

        /**
         * Replaces value with MathUtil.convertLegacy applied from decimalsBefore to decimalsNow;
         * the amounts in targetDisplayCurrencyToValue are left as they are.
         */
        public void decimalsChanged(final int decimalsBefore, final int decimalsNow) {
            this.value = MathUtil.convertLegacy(this.value, decimalsBefore, decimalsNow);
        }

        public void setValue(final long value) {
            this.value = value;
        }
    }
}
