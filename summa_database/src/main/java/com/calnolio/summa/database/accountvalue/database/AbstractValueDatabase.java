/*
 * Base for a persistent store of AbstractPersistentValue entries that answers lookups by
 * MutableValueKey. iterateValues runs prepareQuery first, then chains queryValues, filterValues
 * and filterByTransactionType, each stage receiving the previous iterator. A null iterator means
 * nothing has been selected yet, and filterByTransactionType then falls back to queryAllValues.
 * Subclasses supply the query, filter, open and prepare steps.
 */
package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Iterator;
import java.util.Set;

import ln.base_util.IteratorUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Specific abstract class for the persistent representation of a {@link ValuesDatabase}.
 */
@Persistent
public abstract class AbstractValueDatabase<T extends AbstractPersistentValue> extends DefaultPersistentObject implements ValuesDatabase, DefaultObjectGraphMember {

    /**
     * Package-private, so subclasses come from this package.
     */
    AbstractValueDatabase() {}

    Iterator<T> iterateValues(MutableValueKey key) {
        prepareQuery(key);

        // queryValues is always handed null here, leaving the subclass to start its own selection.
        return filterByTransactionType(filterValues(queryValues(null, key), key), key);
    }

    abstract Iterator<T> queryValues(@Nullable Iterator<T> iterator, MutableValueKey key);
 
    abstract Iterator<T> filterValues(@Nullable Iterator<T> iterator, MutableValueKey key);

    Iterator<T> filterByTransactionType(@Nullable Iterator<T> iterator, MutableValueKey key) {
        // A null input means no earlier stage selected anything, so all values matching the key
        // are opened.
        iterator = iterator == null ? queryAllValues(key) : iterator;

        // Transaction types narrow the result only when the key does not hold a single default ID.
        if (!AccountValueUtils.isSingleDefaultId(key.getTransactionTypeOIDs())) {
            // The OID set is built once per call and shared by every accept test.
            final Set transactionTypeSet = CollectionUtil.buildSet(key.getTransactionTypeOIDs());

            iterator = new IteratorUtil.FilterIterator<T>(iterator) {
                @Override
                public boolean accept(T item) {
                    // Compares the object ID of each entry's resolved transaction type with the
                    // requested OIDs.
                    return transactionTypeSet.contains(item.getTransactionType().getObjectID());
                }
            };
        }

        return iterator;
    }

    /**
     * Returns an iterator over the persistent values matching the components of the key.
     * @param key the selector of the query
     * @return an iterator over the matching persistent values
     */
    Iterator<T> queryAllValues(MutableValueKey key) {
        // Passes transaction currency rather than transaction type, leaving type narrowing to
        // filterByTransactionType.
        return openIterator(key.getValueHolder(), key.getFinancialValueHolder(), key.getTimeLevel(), key.getValuationLevel(), key.getDisplayCurrency(), key.getLegalEntityPartner(), key.getTransactionCurrency());
    }

    @NotNull
    abstract Iterator<T> openIterator(@NotNull ValueHolder valueHolder, @NotNull FinancialValueHolder consolidatable, @NotNull TimeLevel timeLevel, @NotNull ValuationLevel valuationLevel, @Nullable DisplayCurrency displayCurrency, @NotNull LegalEntityPartner legalEntityPartner, @NotNull TransactionCurrency transactionCurrency);

    /**
     * Prepares the database for a query with the given key.
     * @param key the selector of the query
     */
    abstract void prepareQuery(MutableValueKey key);

    // Persistent ctor
    public AbstractValueDatabase(LogConstructorElement lce) {
        super(lce);
    }

    // Persistent ctor
    public AbstractValueDatabase(InstanceConstructorElement ice) {
        super(ice);
    }
}
