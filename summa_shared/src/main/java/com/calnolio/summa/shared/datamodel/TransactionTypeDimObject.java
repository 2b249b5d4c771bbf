/*
 * Represents a transaction-type dimension value as an array of object IDs. The shared allTypes
 * constant carries a single fixed marker ID and renders as the text "AllTypes". Multiple holds an
 * explicit ID array built from a collection. Both report the TransactionTypes dimension and render
 * through the locale's format context, and each compares equal to any object.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.summa.shared.SummaKeys;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_locale.BaseLocaleManager;

import org.jetbrains.annotations.NotNull;

public interface TransactionTypeDimObject extends DimObject {

    /**
     * Interface fields are implicitly public static final, so this value and allTypes are shared
     * constants.
     */
    SummaKeys.Constants.Dimension dimension = SummaKeys.Constants.Dimension.TransactionTypes;
    TransactionTypeDimObject allTypes = new TransactionTypeDimObject() {
        @Override
        public long[] getTransactionTypeOIDs() {
            // A new one-element array is built on every call, so a caller that edits it does not
            // change the constant.
            return new long[]{-9999L};
        }

        @Override
        public SummaKeys.Constants.Dimension getDimension() {
            return SummaKeys.Constants.Dimension.TransactionTypes;
        }

        @NotNull
        public Data toData() {
            return toData(BaseLocaleManager.getDataFormatContext());
        }

        @NotNull
        public Data toData(@NotNull DataFormatContext dfc) {
            return Text.valueOf("AllTypes");
        }

        @Override
        public int compareTo(Object o) {
            return 0;
        }
    };

    long[] getTransactionTypeOIDs();

    class Multiple implements TransactionTypeDimObject {

        private long[] transactionTypeOIDs;

        /**
         * Copies the IDs in the collection's iteration order and keeps duplicates. The length is
         * fixed from size(), so the collection must not change during the copy. A null element
         * throws on unboxing.
         */
        public Multiple(Collection<Long> considerdTransactionTypes) {
            this.transactionTypeOIDs = new long[considerdTransactionTypes.size()];
            Iterator<Long> considerdTransactionTypesIt = considerdTransactionTypes.iterator();
            for (int i = 0; i < this.transactionTypeOIDs.length; i++) {
                this.transactionTypeOIDs[i] = considerdTransactionTypesIt.next();
            }
        }

        /**
         * Returns the field itself, so writes into the returned array show up in this object.
         */
        @Override
        public long[] getTransactionTypeOIDs() {
            return transactionTypeOIDs;
        }

        @Override
        public SummaKeys.Constants.Dimension getDimension() {
            return SummaKeys.Constants.Dimension.TransactionTypes;
        }

        @NotNull
        public Data toData() {
            return toData(BaseLocaleManager.getDataFormatContext());
        }

        @NotNull
        public Data toData(@NotNull DataFormatContext dfc) {
            // IDs 5 and 7 render as "[5, 7]"; the given format context is not used.
            return Text.safeValueOf(Arrays.toString(transactionTypeOIDs));
        }

        @Override
        public String toString() {
            return DisplayDataFormatContextManager.toDisplayString(toData());
        }

        @Override
        public int compareTo(Object o) {
            return 0;
        }
    }

}
