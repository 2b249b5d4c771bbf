/*
 * Base for the query split-ups. Each subclass supplies the elements for a key, and the base turns
 * them into a stream that hands out the same key object once per element, after the setter has
 * written that element into it. handleSplitUps chains six stages with flatMap in a fixed order, so
 * each stage sees the fields written before it; for example, the partner stage reads the financial
 * value holder set just before. A mapper returning an empty stream drops the key.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.splitupforvaluemanager;

import com.calnolio.summa.database.accountvalue.database.MutableValueKey;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.RQLReadValueRequestHandler;

import java.util.Iterator;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Stream;

import ln.base_util.IteratorUtil;

public abstract class SplitUp<T> {

    private final BiConsumer<MutableValueKey, T> setter;

    /**
     * A single instance is reused for every key this SplitUp handles. getMapperFunction re-points
     * its elements and key fields before building each stream.
     */
    abstract static class WrappedIterator<T> implements Iterator<MutableValueKey> {
        Iterator<? extends T> elements;
        MutableValueKey key;

        @Override
        public boolean hasNext() {
            return elements.hasNext();
        }

        @Override
        public abstract MutableValueKey next();
    }

    private final WrappedIterator<T> wrappedIterator = new WrappedIterator<T>() {
        @Override
        public MutableValueKey next() {
            T t = elements.next();
            setter.accept(key, t);
            // The same key object is returned on every call. A consumer must use or copy it before
            // asking for the next element, or it will see the next element's value.
            return key;
        }
    };

    protected abstract Iterator<? extends T> getElementIterator(MutableValueKey mutableValueKey);

    protected SplitUp(BiConsumer<MutableValueKey, T> setter) {
        this.setter = setter;
    }
    //-----------------------------------------------------
    // Splitup-Maechanismus
    //-----------------------------------------------------

    public static Stream<MutableValueKey> handleSplitUps(MutableValueKey mutableValueKey, RQLReadValueRequestHandler mainHandler) {
        Stream<MutableValueKey> s = Stream.of(mutableValueKey);

        Function<MutableValueKey, Stream<MutableValueKey>> valueHolderMapping =
                SplitUpType.ValueHolderSplitUp.createMapper(mainHandler);
        Function<MutableValueKey, Stream<MutableValueKey>> postingTypeMapping =
                SplitUpType.PostingTypeSplitUp.createMapper(mainHandler);
        Function<MutableValueKey, Stream<MutableValueKey>> fvhMapping =
                SplitUpType.FinancialValueHolderSplitUp.createMapper(mainHandler);
        Function<MutableValueKey, Stream<MutableValueKey>> partnerMapping =
                SplitUpType.LegalEntityPartnerSplitUp.createMapper(mainHandler);
        Function<MutableValueKey, Stream<MutableValueKey>> transactionCurrencyMapping =
                SplitUpType.TransactionCurrencySplitUp.createMapper(mainHandler);
        Function<MutableValueKey, Stream<MutableValueKey>> transactionTypeMapping =
                SplitUpType.TransactionTypeSplitUp.createMapper(mainHandler);

        // Posting type runs first even though its mapper is built second. Later stages read fields
        // set by earlier ones, so reordering these lines changes what each stage sees.
        s = s.flatMap(postingTypeMapping);
        s = s.flatMap(valueHolderMapping);
        s = s.flatMap(fvhMapping);
        s = s.flatMap(partnerMapping);
        s = s.flatMap(transactionCurrencyMapping);
        s = s.flatMap(transactionTypeMapping);

        return s;
    }


    protected Function<MutableValueKey, Stream<MutableValueKey>> getMapperFunction() {
        return mutableValueKey -> {
            // Because the shared iterator is re-pointed here, the stream for one key must be fully
            // consumed before the mapper runs for the next key, as a sequential flatMap does.
            wrappedIterator.key = mutableValueKey;
            wrappedIterator.elements = getElementIterator(mutableValueKey);
            return IteratorUtil.buildStream(wrappedIterator);
        };
    }
}
