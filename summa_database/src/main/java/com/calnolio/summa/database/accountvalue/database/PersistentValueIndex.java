/*
 * Builds a multi-key index over PersistentValue objects whose order comes from a hand-written
 * comparator. Values compare first by the unsigned LNID of their financial value holder. Ties are
 * then broken by time level, valuation level, display currency, legal entity partner, transaction
 * currency byte ID and transaction type. A lookup can pass a prefix of these keys as a list, and
 * the comparison stops at the end of that prefix, so a shorter key matches a whole range of
 * values.
 */
package com.calnolio.summa.database.accountvalue.database;

import java.util.List;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.PersistentObject;
import ln.imdb.persistent.indices.AbstractMultiKeyIndex;
import ln.imdb.persistent.indices.TreeChangeListBasedMultiKeyIndex;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.snapshot.api.ObjectGraph;

public class PersistentValueIndex extends TreeChangeListBasedMultiKeyIndex<PersistentValue> implements DefaultObjectGraphMember {

    PersistentValueIndex() {
        super(PersistentValue.class, new int[]{1, 2, 4, 5, 6, 7}, indexFieldNames);
    }

    @ObjectGraph
    private static final class PersistentValueComparator extends AbstractMultiKeyIndex.MultiFieldComparator<PersistentValue>
            implements DefaultObjectGraphMember {

        PersistentValueComparator() {
            super(PersistentValueIndex.indexFieldNames);
        }

        /**
         * Each step returns at the first non-zero difference, so later keys only break ties among
         * earlier ones.
         */
        @Override
        public int compare(PersistentValue value, PersistentValue other) {
            // The LNID is compared as unsigned, so an ID with the top bit set, such as -1, orders
            // after 1 instead of before it.
            int comparison =
                    Integer.compareUnsigned(((PersistentObject) value.getFinancialValueHolder())._ln_getLNID(),
                            ((PersistentObject) other.getFinancialValueHolder())._ln_getLNID());
            if (comparison != 0) {
                return comparison;
            }

            comparison = value.getTimeLevelID() - other.getTimeLevelID();
            if (comparison != 0) {
                return comparison;
            }

            comparison = value.getValuationLevelID() - other.getValuationLevelID();
            if (comparison != 0) {
                return comparison;
            }

            comparison = value.getDisplayCurrencyID() - other.getDisplayCurrencyID();
            if (comparison != 0) {
                return comparison;
            }

            comparison = value.getLegalEntityPartnerID() - other.getLegalEntityPartnerID();
            if (comparison != 0) {
                return comparison;
            }

            comparison = value.getTransactionCurrencyByteID() - other.getTransactionCurrencyByteID();
            if (comparison != 0) {
                return comparison;
            }

            return value.getTransactionTypeID() - other.getTransactionTypeID();
        }

        /**
         * Compares a value with a key prefix listed in indexFieldNames order. An empty list
         * compares equal to every value. After each key, the method stops if the list has no more
         * entries. Example: a list holding only a holder and a time level matches every value with
         * both, whatever its later keys.
         */
        @Override
        public int compare(PersistentValue value, List<Object> otherProperties) {
            if (otherProperties.size() == 0) {
                return 0;
            }
            // Element 0 must be a PersistentObject. Elements 1, 2, 3 and 5 are unboxed as Byte,
            // and elements 4 and 6 as Short, so lookup keys must use those boxed types.
            int comparison = Integer.compareUnsigned(((PersistentObject) value.getFinancialValueHolder())._ln_getLNID(),
                    ((PersistentObject) otherProperties.get(0))._ln_getLNID());
            if (comparison != 0 || otherProperties.size() == 1) {
                return comparison;
            }

            comparison = value.getTimeLevelID() - (Byte) otherProperties.get(1);
            if (comparison != 0 || otherProperties.size() == 2) {
                return comparison;
            }

            comparison = value.getValuationLevelID() - (Byte) otherProperties.get(2);
            if (comparison != 0 || otherProperties.size() == 3) {
                return comparison;
            }

            comparison = value.getDisplayCurrencyID() - (Byte) otherProperties.get(3);
            if (comparison != 0 || otherProperties.size() == 4) {
                return comparison;
            }

            comparison = value.getLegalEntityPartnerID() - (Short) otherProperties.get(4);
            if (comparison != 0 || otherProperties.size() == 5) {
                return comparison;
            }

            comparison = value.getTransactionCurrencyByteID() - (Byte) otherProperties.get(5);
            if (comparison != 0 || otherProperties.size() == 6) {
                return comparison;
            }

            return value.getTransactionTypeID() - (Short) otherProperties.get(6);
        }

        public PersistentValueComparator(InstanceConstructorElement element) {
            super(element);
        }
    }

    /**
     * The fieldNames argument is ignored; the ordering is always the fixed one in
     * PersistentValueComparator.
     */
    protected AbstractMultiKeyIndex.MultiFieldComparator<PersistentValue> doCreateComparator(String[] fieldNames) {
        return new PersistentValueComparator();
    }

    public PersistentValueIndex(LogConstructorElement element) {
        super(element);
    }

    public PersistentValueIndex(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Seven key names in comparator order; the first is compared through the financial value
     * holder's LNID.
     */
    private static String[] indexFieldNames =
            new String[]{"consolidatable", "timeLevelID", "valuationLevelID", "displayCurrencyID", "legalEntityPartnerItemID", "transactionCurrencyID", "transactionTypeID"};
}
