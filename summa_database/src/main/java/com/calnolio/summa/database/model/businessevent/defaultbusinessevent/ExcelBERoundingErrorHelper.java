/*
 * Sums rounding errors per ledger, priority and month, and reads them back by row index. The
 * constructor walks the rows once and keeps, for each ledger key, the index of the last row that
 * maps to it. addRoundingError then accumulates values per key, priority and month, and
 * getRoundingError looks up the row's key and returns the sum. A key is the object ID of a general
 * ledger that is not a statistic book, or of the general ledger that a sub ledger belongs to;
 * accounts of any other position model produce no key and are ignored. Missing data reads as 0.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;
import com.calnolio.summa.shared.positionelement.PositionModelType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class ExcelBERoundingErrorHelper {
    private final Map<Integer, RowKey> rowKeysByIndex = new HashMap<Integer, RowKey>();
    private final Map<RoundingErrorKey, Map<Month, Long>> roundingErrorsByKey = new HashMap<RoundingErrorKey, Map<Month, Long>>();

    ExcelBERoundingErrorHelper(Iterator<RowWrapper> rowIterator) {
        Map<RowKey, Integer> indicesMap = new LinkedHashMap<>();
        // The index advances for every row, skipped ones included, so it matches the row's
        // position in the iterator.
        for (int index = 0; rowIterator.hasNext(); index++) {
            RowWrapper row = rowIterator.next();
            if (row.getAccount() == null || row.isAutoComplete()) {
                continue;
            }
            RowKey rowKey = toRowKey(row.getAccount());
            if (rowKey != null) {
                // Override previous rows if they have the same key
                indicesMap.put(rowKey, index);
            }
        }

        // Inverting the map leaves only the last index per key. Example: rows 0 and 2 both on
        // accounts of general ledger 10 give {2: key 10}, so row 0 reads 0 from getRoundingError.
        for (Map.Entry<RowKey, Integer> entry : indicesMap.entrySet()) {
            rowKeysByIndex.put(entry.getValue(), entry.getKey());
        }
    }

    /**
     * Accounts without a key are dropped. Values for the same key, priority and month add up:
     * adding 3 and then -1 stores 2.
     */
    void addRoundingError(Account account, Month month, int priority, long value) {
        RowKey rowKey = toRowKey(account);
        if (rowKey == null) {
            return;
        }

        RoundingErrorKey key = new RoundingErrorKey(rowKey, priority);
        Map<Month, Long> monthsValues = roundingErrorsByKey.get(key);
        if (monthsValues == null) {
            monthsValues = new HashMap<Month, Long>();
            roundingErrorsByKey.put(key, monthsValues);
        }

        Long currentValue = monthsValues.get(month);
        if (currentValue == null) {
            currentValue = 0l;
        }
        monthsValues.put(month, (currentValue + value));
    }

    /**
     * Returns 0 when the row has no key, when the key and priority have no values, or when the
     * month has none.
     */
    long getRoundingError(int rowIndex, Month month, int priority) {
        RowKey rowKey = rowKeysByIndex.get(rowIndex);
        if (rowKey == null) {
            return 0l;
        }

        RoundingErrorKey key = new RoundingErrorKey(rowKey, priority);
        Map<Month, Long> monthsValues = roundingErrorsByKey.get(key);
        if (monthsValues == null) {
            return 0l;
        }
        Long value = monthsValues.get(month);
        return value == null ? 0l : value;
    }

    /**
     * A sub ledger is keyed by its general ledger's ID, so its rounding errors merge with those of
     * that ledger.
     */
    private RowKey toRowKey(Account account) {
        FinancialPositionModel positionModel = account.getPositionModel();
        if (positionModel.getPositionModelType() == PositionModelType.General_Ledger && !((GeneralLedger) positionModel).isStatisticBook()) {
            return new RowKey(positionModel.getObjectID());
        } else if (positionModel.getPositionModelType() == PositionModelType.Sub_Ledger) {
            return new RowKey(((SubLedger) positionModel).getGeneralLedger().getObjectID());
        }

        // Statistic books and position models other than ledgers
        return null;
    }

    /**
     * Holds only what the constructor needs from a row; rows with a null account or with the
     * auto-complete flag set are skipped there.
     */
    public static final class RowWrapper {
        private final Account account;
        private final boolean autoComplete;

        public RowWrapper(Account account, boolean isAutoComplete) {
            this.account = account;
            autoComplete = isAutoComplete;
        }

        public Account getAccount() {
            return account;
        }

        public boolean isAutoComplete() {
            return autoComplete;
        }
    }

    /**
     * Two keys are equal when both the row key and the priority match; hashCode combines them as
     * 31 times the key hash plus the priority, which keeps it consistent with equals.
     */
    private static final class RoundingErrorKey {
        private final RowKey rowKey;
        /**
         * A "priority" number that arranges rows for a given key.
         */
        private final int rowIndex;

        private RoundingErrorKey(RowKey rowKey, int priority) {
            this.rowKey = rowKey;
            rowIndex = priority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RoundingErrorKey)) {
                return false;
            }

            RoundingErrorKey that = (RoundingErrorKey) o;

            if (rowIndex != that.rowIndex) {
                return false;
            }
            if (rowKey != null ? !rowKey.equals(that.rowKey) : that.rowKey != null) {
                return false;
            }

            return true;
        }

        @Override
        public String toString() {
            // Prints the key and the priority, for example "10: 2".
            return rowKey.toString() + ": " + rowIndex;
        }

        @Override
        public int hashCode() {
            int result = rowKey != null ? rowKey.hashCode() : 0;
            result = 31 * result + rowIndex;
            return result;
        }
    }

    /**
     * Identifies a general ledger by its object ID; two keys are equal exactly when the IDs match.
     */
    private static final class RowKey {
        private final long objectId;

        private RowKey(long objectId) {
            this.objectId = objectId;
        }

        @Override
        public String toString() {
            return objectId + "";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof RowKey)) {
                return false;
            }

            RowKey rowKey = (RowKey) o;

            if (objectId != rowKey.objectId) {
                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit ID into an int by XOR of its upper and lower halves; for example,
            // ID 10 hashes to 10.
            return (int) (objectId ^ (objectId >>> 32));
        }
    }
}
