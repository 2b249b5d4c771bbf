/*
 * Holds the selections that the business event dialogs read when they configure a new event. A
 * context is created only through the nested builder. The builder's constructor requires a
 * business entity, a time level and a transaction currency, and its setters chain and overwrite
 * one another. build copies the builder's fields into final fields, so changing the builder
 * afterwards does not affect a context that was already built. Four getters (transaction type,
 * value holder, UI context and transaction currency) throw IllegalStateException when their value
 * is null, while the rest can return null. The subclasses reuse the builder and add one extra
 * field each.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.text.Name;

/**
 * Each BE Wizard will use this context in order to select the necessary business event fields from it for its configuration.
 */
class BusinessEventCreationContext {
    /**
     * Each field is copied once from the builder and never reassigned.
     */
    private final FinancialAreaTreeDataNode businessEntity;
    private final IdentifiableView timeLevel;
    private final IdentifiableView targetValuationLevel;
    private final IdentifiableView baseValuationTimeLevel;
    private final Period period;
    private final TransactionCurrencyTreeDataNode transactionCurrency;
    private final IdentifiableView transactionType;
    private final IdentifiableView valueHolder;
    private final UIContext uiContext;
    private final ConsolidatableElementTreeDataNode profitCenter;
    private final Name defaultBookingName;
    private final boolean periodEditable;
    /**
     * Null unless setParent was called on the builder.
     */
    private final IdentifiableView parent;      // optional field

    /**
     * Package-private and called by build() and by the subclass constructors. It reads the
     * builder's private fields directly, which works because the builder is nested in this class.
     */
    BusinessEventCreationContext(BusinessEventCreationContextBuilder builder) {
        businessEntity = builder.businessEntity;
        timeLevel = builder.timeLevel;
        targetValuationLevel = builder.targetValuationLevel;
        baseValuationTimeLevel = builder.baseValuationTimeLevel;
        period = builder.period;
        transactionCurrency = builder.transactionCurrency;
        transactionType = builder.transactionType;
        valueHolder = builder.valueHolder;
        uiContext = builder.uiContext;
        profitCenter = builder.profitCenter;
        defaultBookingName = builder.defaultBookingName;
        periodEditable = builder.periodEditable;
        parent = builder.parent;
    }

    final FinancialAreaTreeDataNode getBusinessEntity() {
        return businessEntity;
    }

    final IdentifiableView getTimeLevel() {
        return timeLevel;
    }

    final IdentifiableView getTargetValuationLevel() {
        return targetValuationLevel;
    }

    final IdentifiableView getBaseValuationTimeLevel() {
        return baseValuationTimeLevel;
    }

    /**
     * Defaults to Name.NIL when the builder setter is never called; it is null only if null was
     * passed explicitly.
     */
    Name getDefaultBookingName() {
        return defaultBookingName;
    }

    /**
     * True unless setPeriodEditable(false) was called.
     */
    boolean isPeriodEditable() {
        return periodEditable;
    }

    final Period getPeriod() {
        return period;
    }

    /**
     * Fails at the point of reading instead of handing null to a dialog that needs a transaction
     * type.
     */
    final IdentifiableView getTransactionType() {
        if (transactionType == null) {
            throw new IllegalStateException("The transaction type you are retrieving is null. Make sure it has been set before invoking this method");
        }
        return transactionType;
    }

    /**
     * Like getTransactionType, this throws instead of returning null.
     */
    final IdentifiableView getValueHolder() {
        if (valueHolder == null) {
            throw new IllegalStateException("The value holder(position or konto) you are retrieving is null. Make sure it has been set before invoking this method");
        }
        return valueHolder;
    }

    /**
     * Dialog creators pass this to the dialog framework, so any context that opens a dialog needs
     * setUIContext or uiContext on its builder.
     */
    final UIContext getUIContext() {
        if (uiContext == null) {
            throw new IllegalStateException("The explorer context you are retrieving is null. Make sure it has been set before invoking this method");
        }
        return uiContext;
    }

    /**
     * The value is stored as a ConsolidatableElementTreeDataNode but returned widened to
     * IdentifiableView; it is null if never set.
     */
    final IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    final TransactionCurrencyTreeDataNode getTransactionCurrency() {
        if (transactionCurrency == null) {
            throw new IllegalStateException("The transaction currency you are retrieving is null. Make sure it has been set before invoking this method");
        }
        // Returns the node that CurrencyClientUtil finds for the stored node's object ID, not the
        // stored node itself.
        return CurrencyClientUtil.findTransactionCurrency(transactionCurrency.getObjectID());
    }

    final IdentifiableView getParent() {
        return parent;
    }

    // region Builder
    static class BusinessEventCreationContextBuilder {
        /**
         * These three are final and checked for null in the constructor, so every built context
         * has them.
         */
        private final FinancialAreaTreeDataNode businessEntity;
        private final IdentifiableView timeLevel;
        private final TransactionCurrencyTreeDataNode transactionCurrency;

        private IdentifiableView targetValuationLevel;
        private IdentifiableView baseValuationTimeLevel;
        private IdentifiableView transactionType;
        private IdentifiableView valueHolder;
        private Period period;
        private UIContext uiContext;
        private ConsolidatableElementTreeDataNode profitCenter;
        /**
         * Starts as Name.NIL rather than null, so a context built without a booking name still
         * returns a Name.
         */
        private Name defaultBookingName = Name.NIL;
        /**
         * Starts as true, so the period stays editable unless a caller turns it off.
         */
        private boolean periodEditable = true;
        private IdentifiableView parent;

        /**
         *
         * @param theBusinessEntity the {@link FinancialAreaTreeDataNode} to be used as context.
         * @param theTimeLevel the {@link IdentifiableView} to be used as context.
         * @param theTransactionCurrency the {@link TransactionCurrencyTreeDataNode} to be used as context.
         */
        BusinessEventCreationContextBuilder(FinancialAreaTreeDataNode theBusinessEntity, IdentifiableView theTimeLevel, TransactionCurrencyTreeDataNode theTransactionCurrency) {
            // The checks run in this order, so the first missing argument is the one reported.
            // IllegalStateException is thrown, not IllegalArgumentException.
            if (theBusinessEntity == null) {
                throw new IllegalStateException("The given business entity is null. This should not be the case when invoking this constructor");
            }
            if (theTimeLevel == null) {
                throw new IllegalStateException("The given time level is null. This should not be the case when invoking this constructor");
            }
            if (theTransactionCurrency == null) {
                throw new IllegalStateException("The given transaction currency is null. This should not be the case when invoking this constructor");
            }

            businessEntity = theBusinessEntity;
            timeLevel = theTimeLevel;
            transactionCurrency = theTransactionCurrency;
        }

        /**
         * None of the setters check for null, and each returns this so calls can be chained. A
         * later call to the same setter overwrites the earlier value.
         */
        BusinessEventCreationContextBuilder setTargetValuationLevel(IdentifiableView theTargetValuationLevel) {
            targetValuationLevel = theTargetValuationLevel;
            return this;
        }

        BusinessEventCreationContextBuilder setPeriod(Period thePeriod) {
            period = thePeriod;
            return this;
        }

        BusinessEventCreationContextBuilder setDefaultBookingName(Name theBookingName) {
            defaultBookingName = theBookingName;
            return this;
        }

        BusinessEventCreationContextBuilder setTransactionType(IdentifiableView theTransactionType) {
            transactionType = theTransactionType;
            return this;
        }

        BusinessEventCreationContextBuilder setValueHolder(IdentifiableView theValueHolder) {
            valueHolder = theValueHolder;
            return this;
        }

        BusinessEventCreationContextBuilder setBaseValuationTimeLevel(IdentifiableView theBaseValuationTimeLevel) {
            baseValuationTimeLevel = theBaseValuationTimeLevel;
            return this;
        }

        BusinessEventCreationContextBuilder setPeriodEditable(boolean isPeriodEditable) {
            periodEditable = isPeriodEditable;
            return this;
        }

        BusinessEventCreationContextBuilder setParent(IdentifiableView theParent) {
            parent = theParent;
            return this;
        }

        /** Same as setPeriod. */
        BusinessEventCreationContextBuilder period(Period thePeriod) {
            return setPeriod(thePeriod);
        }

        /** Same as setTargetValuationLevel. */
        BusinessEventCreationContextBuilder valuationLevel(IdentifiableView theTargetValuationLevel) {
            // Sets the same field as setTargetValuationLevel.
            return setTargetValuationLevel(theTargetValuationLevel);
        }

        /** Same as setUIContext. */
        BusinessEventCreationContextBuilder uiContext(UIContext theUIContext) {
            // Delegates to setUIContext.
            return setUIContext(theUIContext);
        }

        BusinessEventCreationContextBuilder setUIContext(UIContext theUIContext){
            uiContext = theUIContext;
            return this;
        }

        BusinessEventCreationContextBuilder setProfitCenter(ConsolidatableElementTreeDataNode theProfitCenter){
            profitCenter = theProfitCenter;
            return this;
        }

        /**
         * Each call creates a new context from the builder's current values, so one builder can
         * produce several contexts.
         */
        BusinessEventCreationContext build() {
            return new BusinessEventCreationContext(this);
        }

        @Override
        public String toString() {
            // The period is shown by its name only, and as null when no period is set. The other
            // fields use their own string forms.
            return "[BusinessEventCreationContext] " + "Business entity: " + businessEntity +
                    " |time Level: " + timeLevel +
                    " |targetValuationLevel: " + targetValuationLevel +
                    " |base valuation time level: " + baseValuationTimeLevel +
                    " |period: " + (period == null ? null : period.getName()) +
                    " |transaction currency: " + transactionCurrency +
                    " |transaction type: " + transactionType +
                    " |defaultBookingName: " + defaultBookingName +
                    " |value holder: " + valueHolder +
                    " |profit center: " + profitCenter +
                    " |isPeriodEditable: " + periodEditable +
                    " |parent: " + parent +
                    " |ui context: " + uiContext +
                    "]";
        }
    }
    // endregion
}
