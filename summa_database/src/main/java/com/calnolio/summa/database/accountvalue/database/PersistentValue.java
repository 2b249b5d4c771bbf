/*
 * Holds one persisted account value, extended with a transaction currency stored as a byte ID and
 * with per-value-source enhanced values that subclasses keep behind the abstract lookup methods.
 * Writes come in through addAllValueEntries. It sends each keyed array to a value source, to the
 * own total arrays, or to both. Reads go out through applyToEachValueSource, aggregateGroupValues
 * and addSourcesTo, which combine the own arrays with enhanced values found by source byte ID. The
 * current DefaultValuesDatabase answers deletion questions and performs removal. The _ln_ methods
 * expose the transaction currency as persistent field 9, after the nine superclass fields.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.identifiable.database.model.AbstractModelRoot;
import com.calnolio.summa.database.accountvalue.TechnicalValueArray;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.LongArray;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

public abstract class PersistentValue extends AbstractPersistentValue implements DefaultObjectGraphMember {

    /**
     * Byte ID of the transaction currency, resolved to an object on demand. It is 0 when the value
     * was built without a currency, and it takes part in equals, hashCode and the index ordering.
     */
    private byte transactionCurrencyID;

    protected PersistentValue(
            ValueHolder valueHolder, FinancialValueHolder financialValueHolder,
            TimeLevel timeLevel, ValuationLevel valuationLevel, DisplayCurrency displayCurrency,
            LegalEntityPartner legalEntityPartner, TransactionCurrency transactionCurrency, TransactionType transactionType) {

        super(valueHolder, financialValueHolder, timeLevel, valuationLevel, displayCurrency, legalEntityPartner, transactionType);
        this.transactionCurrencyID = transactionCurrency != null ? transactionCurrency.getByteID() : 0;
    }

    /**
     * Never returns null: a source with no enhanced value yields the database's shared empty
     * enhanced value, so callers need no null check.
     */
    public EnhancedPersistentValue getEnhancedPersistentValue(ValueSource valueSource) {
        EnhancedPersistentValue enhancedValue = findEnhancedValue(valueSource.getByteID());
        return enhancedValue != null ? enhancedValue : DefaultValuesDatabase.currentDatabase().getEmptyEnhancedValue();
    }

    public int getValueSourceAmount() {
        return getValueCount();
    }

    public boolean containsValueSource(ValueSource valueSource) {
        return containsValueSourceID(valueSource.getByteID());
    }

    /**
     * The model argument is ignored; a value counts as deleted once the current database reports
     * it absent.
     */
    @Override
    public boolean isDeleted(AbstractModelRoot model) {
        return DefaultValuesDatabase.currentDatabase().isValueAbsent(this);
    }

    byte getTransactionCurrencyByteID() {
        return transactionCurrencyID;
    }

    /**
     * Resolves the stored byte ID through the current root's currency facade on each call rather
     * than keeping the object here.
     */
    public TransactionCurrency getTransactionCurrency() {
        return SummaRoot.current().getCurrencyFacade().getTransactionCurrencyByByteID(transactionCurrencyID);
    }

    /**
     * Runs valueUpdate once per map entry. A null key stands for the total value, so the update
     * runs on this object's own arrays with no source and no additional data. A non-null key is
     * applied to the enhanced value for that source's byte ID and is skipped silently when there
     * is none. Display currency, transaction type and partner are read once before the loop.
     */
    void applyToEachValueSource(Map<ValueSource, AdditionalValueSourceDataMap> sources, ValueUpdate valueUpdate) {
        DisplayCurrency displayCurrency = getDisplayCurrency();
        TransactionType transactionType = getTransactionType();
        LegalEntityPartner legalEntityPartner = getLegalEntityPartner();
        for (Map.Entry<ValueSource, AdditionalValueSourceDataMap> entry : sources.entrySet()) {
            ValueSource valueSource = entry.getKey();
            if (valueSource != null) {
                EnhancedPersistentValue enhancedValue = findEnhancedValue(valueSource.getByteID());
                if (enhancedValue != null) {
                    enhancedValue.applyUpdate(valueUpdate, transactionType, displayCurrency, (LegalEntityPartnerItem) legalEntityPartner, valueSource,
                            entry.getValue());
                }
            } else {
                assert entry.getValue() == null : "snh: additionalValueSourceDataMap is not null for total value request";
                valueUpdate.execute(getValues(), getOffset(), transactionType, displayCurrency, legalEntityPartner, null, null);
            }
        }
    }

    /**
     * Turns the selected sources into entries of accountValueUpdate: each stored number times
     * coefficient becomes a delta at its index.
     */
    public void fillAccountValueUpdate(Map<ValueSource, AdditionalValueSourceDataMap> sources, InnerAccountValueUpdate accountValueUpdate, int coefficient) {
        applyToEachValueSource(sources, (accountValuesArr, offset, currType, currCurr, currLegalEntityPartner, valueSourceAdditionalDataMap, valueSource) -> {
            int j = offset;
            // j runs over absolute positions from offset to offset + length, and getValue gets the
            // offset to map j back into the array. Example: offset 3 and length 2 visit j = 3 and
            // j = 4.
            for (int length = accountValuesArr.getLength() + offset; j < length; j++) {
                // The int coefficient is widened to long, so coefficient -1 on a stored 5 gives
                // -5. Zero deltas are dropped so the update carries no empty entries.
                long delta = coefficient * accountValuesArr.getValue(j, offset);
                if (delta != 0) {
                    accountValueUpdate.addEntry(j, currCurr, currType, currLegalEntityPartner, delta, valueSource, valueSourceAdditionalDataMap);
                }
            }
        });
    }

    /**
     * Shifts every enhanced value first and drops any left with no values, removing through the
     * iterator to avoid modifying the entry set mid-loop. Only then are the own arrays shifted.
     */
    @Override
    public void shiftOffset(int offset) {
        for (var it = getEnhancedValueEntries().iterator(); it.hasNext(); ) {
            EnhancedPersistentValue enhancedValue = it.next().getValue();
            enhancedValue.shiftValues(offset);
            if (enhancedValue.hasNoValues()) {
                it.remove();
            }
        }
        super.shiftOffset(offset);
    }

    /**
     * Equal only for the same concrete class, equal superclass state and the same transaction
     * currency ID; hashCode mixes in that ID so both stay consistent.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;
        if (!super.equals(object)) return false;
        PersistentValue that = (PersistentValue) object;
        return transactionCurrencyID == that.transactionCurrencyID;
    }

    @Override
    public int hashCode() {
        return 31 * super.hashCode() + transactionCurrencyID;
    }

    /**
     * Returns null when no enhanced value is kept for the source byte ID, and every caller here
     * checks for that.
     */
    abstract EnhancedPersistentValue findEnhancedValue(byte value);

    abstract void addValueSource(ValueSource valueSource, @Nullable AdditionalValueSourceDataMap additionalValueSourceDataMap, LongArray event, boolean added);

    abstract boolean containsValueSourceID(byte valueSourceID);

    abstract boolean isOwnValuesEmpty();

    abstract Set<Map.Entry<Byte, EnhancedPersistentValue>> getEnhancedValueEntries();

    abstract int getValueCount();

    abstract String getAdditionalDescription();

    /**
     * Final so a subclass cannot report empty while its own values still hold data: both the
     * superclass arrays and isOwnValuesEmpty must be empty.
     */
    @Override
    protected final boolean isEmpty() {
        return super.isEmpty() && isOwnValuesEmpty();
    }

    @Override
    protected void deleteFromValueDatabase() {
        DefaultValuesDatabase.currentDatabase().removeValue(this);
    }

    /**
     * Entries whose array holds no values are skipped. A sourced entry goes to addValueSource. A
     * sourceless entry is applied to the own totals. A sourced entry is also applied there when
     * addSourcelessValuesToTotalValue is set and its source aggregates to the total.
     */
    void addAllValueEntries(Map<EnhancedValueKey, LongArray> entries, boolean addSourcelessValuesToTotalValue, boolean added) {
        for (Map.Entry<EnhancedValueKey, LongArray> entry : entries.entrySet()) {
            LongArray event = entry.getValue();
            if (!event.containsValues()) {
                continue;
            }

            EnhancedValueKey valueKey = entry.getKey();
            boolean sourceless = valueKey.getValueSource() == null;

            if (!sourceless) {
                addValueSource(valueKey.getValueSource(), valueKey.getAdditionalValueSourceDataMap(), event, added);
            }

            // && binds tighter than ||, and a sourceless key short-circuits the test, so
            // getValueSource() is only dereferenced when it is non-null.
            if (sourceless
                    || addSourcelessValuesToTotalValue && valueKey.getValueSource().shouldAggregateToTotalValue()) {
                applyLongArray(event, added);
            }
        }
    }

    /**
     * Folds updater over a starting array. When addSourcelessValuesToTotalValue is set, the own
     * arrays are summed in first. Then each sub-value that enhancedValueStreamProvider yields for
     * a group source is applied in group order. Sources without an enhanced value add nothing.
     */
    TechnicalValueArray aggregateGroupValues(
            TechnicalValueArray initialAccountValue,
            ValueSourceGroup valueSourceGroup, boolean addSourcelessValuesToTotalValue,
            BiFunction<TechnicalValueArray, SimpleEnhancedPersistentValue, TechnicalValueArray> updater,
            Function<EnhancedPersistentValue, Stream<SimpleEnhancedPersistentValue>> enhancedValueStreamProvider) {
        if (addSourcelessValuesToTotalValue) {
            initialAccountValue = initialAccountValue.sum(getValues(), getOffset());
        }
        // A one-element array holds the running result because the lambda can only capture
        // effectively final locals.
        TechnicalValueArray[] processedValue = {initialAccountValue};
        for (ValueSource valueSource : valueSourceGroup.getValueSources()) {
            EnhancedPersistentValue enhancedValue = findEnhancedValue(valueSource.getByteID());
            if (enhancedValue != null) {
                enhancedValueStreamProvider.apply(enhancedValue).forEach(enhancedSubvalue ->
                        processedValue[0] = updater.apply(processedValue[0], enhancedSubvalue));
            }
        }
        return processedValue[0];
    }

    /**
     * Adds the own arrays to total, then subtracts each simple sub-value of the listed sources
     * that have an enhanced value. Example: own 100 and one listed source holding 30 raise total
     * by 70.
     */
    void addSourcesTo(Set<ValueSource> valueSources, AbstractPersistentValue total) {
        total.addValues(getValues(), getOffset());
        for (ValueSource valueSource : valueSources) {
            EnhancedPersistentValue enhancedValue = findEnhancedValue(valueSource.getByteID());
            if (enhancedValue != null) {
                enhancedValue.streamSimpleValues().forEach(enhancedSubvalue -> total.subtractValues(enhancedSubvalue.getArray(), enhancedSubvalue.getOffset()));
            }
        }
    }

    @Override
    public String toString() {
        return super.toString()
                + ", transactionCurrencyID=" + transactionCurrencyID
                + getAdditionalDescription();
    }

    // indices below 9 belong to the fields of the superclass
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 9) {
            return super._ln_getFieldValue(index);
        }
        // Indices from 9 up are local: 9 becomes case 0, the transaction currency ID, and any
        // higher index throws.
        switch (index - 9) {
            case 0:
                return transactionCurrencyID;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 9) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 9) {
            case 0:
                // A boxed Byte is expected, matching the byte field.
                transactionCurrencyID = (Byte) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        // Nine superclass fields plus the transaction currency ID.
        return 10;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 9) {
            return super._ln_getFieldName(index);
        }
        switch (index - 9) {
            case 0:
                return "transactionCurrencyID";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 9) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 9) {
            case 0:
                // The transaction currency ID is not a swapped field.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * These helpers take a local index and add 9 to reach the absolute field index; the swapped
     * variants add the superclass field count instead.
     */
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 9, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 9, value, transaction);
    }

    private Object readSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public PersistentValue(LogConstructorElement element) {
        super(element);
    }

    public PersistentValue(InstanceConstructorElement element) {
        super(element);
    }
}
