/*
 * Gives each new booking entry a row index, so that entries typed into the same row but differing
 * in account, profit center, partner, transaction type or entry type end up on separate rows. The
 * constructor first finds the highest row index already used by existing bookings and by the
 * holding queue. resolveRowIndex then builds a RowDimensionKey for the entry and passes it to
 * assignRowIndex. rowsByIndex and maxRowIndex are kept across calls, so the same key at the same
 * entered index always gets back the same row, and each new sub-row is numbered above every index
 * seen so far.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Queue;

/**
 * Adjusts the row index of new booking entries, so that entries with the same entered row index
 * but different row dimension attributes get rows of their own.
 */
final class RowIndexSubBlockAdjuster {

    /** Per entered row index, the row dimension attributes seen so far and the row index given to them. */
    private final Map<Integer, Map<RowDimensionKey, Integer>> rowsByIndex;
    /**
     * Highest row index seen or handed out so far; the next new sub-row gets one more than this.
     */
    private int maxRowIndex;

    /**
     * New rows are numbered above the highest row index found in the existing bookings and in the holding queue.
     */
    RowIndexSubBlockAdjuster(List<BookingEntry> existingBookings, Queue<RowsNotContainingBookingValueHandler.RowNotContainingBookingValue> holdingQueue) {
        rowsByIndex = new HashMap<>();
        maxRowIndex = findMaxExistingRowIndex(existingBookings, holdingQueue);
    }

    int resolveRowIndex(DefaultBusinessEventEntryCapable newEntry) {
        int preferredRowIndex = newEntry.getRowIndex();
        LegalEntityPartnerItem legalEntityPartnerItem = newEntry.getLegalEntityPartnerItem();
        // A missing partner or transaction type counts as ID 0, so two entries that both lack it
        // share that part of the key.
        short legalEntityPartnerID = legalEntityPartnerItem != null ? legalEntityPartnerItem.getShortID() : 0;
        TransactionType transactionType = newEntry.getTransactionType();
        short transactionTypeID = transactionType != null ? transactionType.getShortID() : 0;
        RowDimensionKey rowDimension = new RowDimensionKey(newEntry.getAccount(), newEntry.getProfitCenter(), legalEntityPartnerID, transactionTypeID, newEntry.getEntryType());
        // Example: two entries entered at row 2, one on account A and one on account B, with
        // existing max 5: A keeps 2 and B gets 6.
        return assignRowIndex(preferredRowIndex, rowDimension);
    }

    private int findMaxExistingRowIndex(List<BookingEntry> existingBookings, Queue<RowsNotContainingBookingValueHandler.RowNotContainingBookingValue> holdingQueue) {
        // With no existing bookings and an empty queue the maximum stays 0, so the first extra
        // sub-row becomes 1 unless entered indexes raise it.
        int maxIndex = 0;
        if (existingBookings != null && !existingBookings.isEmpty()) {
            // Each existing booking's additional data is cast to AppendixManager.Appendix; any
            // other type throws ClassCastException here.
            OptionalInt bookingsOpt = existingBookings.stream().mapToInt(bEntry -> ((AppendixManager.Appendix) bEntry.getAdditionalBookingData()).getRowIndex()).max();
            if (bookingsOpt.isPresent()) {
                maxIndex = bookingsOpt.getAsInt();
            }
        }
        if (holdingQueue != null && !holdingQueue.isEmpty()) {
            OptionalInt queueOpt = holdingQueue.stream().mapToInt(RowsNotContainingBookingValueHandler.RowNotContainingBookingValue::getRowIndex).max();
            if (queueOpt.isPresent()) {
                int queueMax = queueOpt.getAsInt();
                // Example: bookings max 5 and queue max 7 give 7.
                maxIndex = maxIndex > queueMax ? maxIndex : queueMax;
            }
        }
        return maxIndex;
    }

    /**
     * The first entry of an entered row index keeps it; further entries with other row dimension attributes
     * get the next free row index above the maximum.
     */
    private int assignRowIndex(int preferredRowIndex, RowDimensionKey rowDimension) {
        Map<RowDimensionKey, Integer> row = rowsByIndex.get(preferredRowIndex);
        if (row == null) {
            Map<RowDimensionKey, Integer> subRow = new HashMap<>();
            subRow.put(rowDimension, preferredRowIndex);
            rowsByIndex.put(preferredRowIndex, subRow);
            // Raising the maximum to the entered index keeps later sub-rows from colliding with
            // it. Example: existing max 3, first entry at row 10 sets max 10, so a differing entry
            // at row 10 gets 11.
            maxRowIndex = Math.max(maxRowIndex, preferredRowIndex);
            return preferredRowIndex;
        } else {
            Integer assignedRowIndex = row.get(rowDimension);
            if (assignedRowIndex == null) {
                // Pre-increment stores and returns the same new value, which becomes the new
                // maximum.
                row.put(rowDimension, ++maxRowIndex);
                return maxRowIndex;
            } else {
                // A key already seen at this entered index reuses its row instead of opening
                // another.
                return assignedRowIndex;
            }
        }
    }

    /**
     * Hash map key for the row dimensions; equals and hashCode compare the same five fields, so
     * equal keys always hash alike.
     */
    private static class RowDimensionKey {
        private final Account account;
        private final ProfitCenter profitCenter;
        private final short legalEntityPartnerId;
        private final short transactionTypeId;
        private final DefaultBusinessEventEntryCapable.EntryType entryType;
        private RowDimensionKey(Account account, ProfitCenter profitCenter, short legalEntityPartnerId, short transactionTypeId, DefaultBusinessEventEntryCapable.EntryType entryType) {
            this.account = account;
            this.profitCenter = profitCenter;
            this.legalEntityPartnerId = legalEntityPartnerId;
            this.transactionTypeId = transactionTypeId;
            this.entryType = entryType;
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RowDimensionKey that = (RowDimensionKey) o;

            if (transactionTypeId != that.transactionTypeId) return false;
            if (legalEntityPartnerId != that.legalEntityPartnerId) return false;
            // Account and profit center may be null and then match only another null.
            if (account != null ? !account.equals(that.account) : that.account != null) return false;
            if (profitCenter != null ? !profitCenter.equals(that.profitCenter) : that.profitCenter != null)
                return false;
            // entryType must be non-null, since both equals and hashCode call it directly.
            return entryType.equals(that.entryType);

        }

        @Override
        public int hashCode() {
            // Combines the fields with the usual multiplier 31, treating null account or profit
            // center as 0.
            int result = account != null ? account.hashCode() : 0;
            result = 31 * result + (profitCenter != null ? profitCenter.hashCode() : 0);
            result = 31 * result + (int) legalEntityPartnerId;
            result = 31 * result + (int) transactionTypeId;
            result = 31 * result + entryType.hashCode();
            return result;
        }

        @Override
        public String toString() {
            return "RowDimensionKey{" +
                    "account=" + account +
                    ", profitCenter=" + profitCenter +
                    ", transactionTypeID=" + transactionTypeId +
                    ", legalEntityPartnerID=" + legalEntityPartnerId +
                    ", rowType=" + entryType +
                    '}';
        }
    }
}
