/*
 * Keeps one persistent, shared Appendix for each distinct combination of field values. Callers
 * fill an Appendix.Builder, and getOrCreateAppendix builds a candidate and interns it. If an equal
 * appendix is already stored in the persistent map, the stored instance is returned and the
 * candidate is dropped; otherwise the candidate becomes the stored one. Sharing depends on all
 * nine Appendix fields, and the Builder supplies defaults for any setter not called. The manager
 * in use is reached through SummaRoot.current().
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.AdditionalBookingData;
import com.calnolio.summa.database.model.businessevent.BookingEntry;

import java.util.Objects;

import ln.base_data.text.Text;
import ln.base_data.text.TextData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;

import org.jetbrains.annotations.NotNull;

@Persistent
public class AppendixManager extends DefaultPersistentObject {

    /**
     * Maps each stored appendix to itself, so a lookup with an equal but distinct instance yields
     * the stored one.
     */
    private PersistentMap<Appendix, Appendix> appendixMap;

    public AppendixManager() {
        appendixMap = new PersistentHashMap<>();
    }

    public static AppendixManager current() {
        return SummaRoot.current().getAppendixManager();
    }

    /**
     * Builders with the same settings yield the same instance. For example, a second call with
     * blockIndex 1, columnIndex 2 and all other values equal gets the object stored by the first
     * call.
     */
    Appendix getOrCreateAppendix(Appendix.Builder builder) {
        return internAppendix(builder.create());
    }

    // Returns the stored equal appendix, storing the given one if none exists yet.
    private Appendix internAppendix(Appendix appendix) {
        Appendix interned = appendixMap.get(appendix);
        if (interned != null) {
            return interned;
        } else {
            appendixMap.put(appendix, appendix);
            return appendix;
        }
    }

    /**
     * Value object holding block, column and row indices, a row ID, two flags, two OIDs and a
     * group. It has no setters, so its values stay fixed after creation, which keeps its hash
     * stable while it serves as a map key.
     */
    public static final class Appendix extends DefaultPersistentObject implements AdditionalBookingData {

        private int blockIndex;

        private int columnIndex;

        private int rowIndex;

        private boolean cancelEntry;

        private boolean forAutoCompletePurposes;

        private long originalCounterBookingProfitCenterOID;

        private int rowID;

        private long positionModelOID;

        private String group;

        /**
         * Private, so instances come only from Builder.create.
         */
        private Appendix(int blockIndex, int columnIndex, int rowIndex, boolean cancelEntry,
                         boolean forAutoCompletePurposes, long originalCounterBookingProfitCenterOID, int rowID,
                         long positionModelOID, String group) {
            this.blockIndex = blockIndex;
            this.rowIndex = rowIndex;
            this.columnIndex = columnIndex;
            this.cancelEntry = cancelEntry;
            this.forAutoCompletePurposes = forAutoCompletePurposes;
            this.originalCounterBookingProfitCenterOID = originalCounterBookingProfitCenterOID;
            this.rowID = rowID;
            this.positionModelOID = positionModelOID;
            this.group = group;
        }

        public boolean isForAutoCompletePurposes() {
            return forAutoCompletePurposes;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public String getGroup() {
            return group;
        }

        public int getBlockIndex() {
            return blockIndex;
        }

        public int getRowID() {
            return rowID;
        }

        public boolean isCancelEntry() {
            return cancelEntry;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        public long getOriginalCounterBookingProfitCenterOID() {
            return originalCounterBookingProfitCenterOID;
        }

        public long getPositionModelOID() {
            return positionModelOID;
        }

        @NotNull
        @Override
        public TextData getBookingText(BookingEntry bookingEntry) {
            // Delegates to the booking entry's business event. The cast throws ClassCastException
            // when that event is not a DefaultBusinessEvent.
            DefaultBusinessEvent businessEvent = (DefaultBusinessEvent)bookingEntry.getBusinessEvent();
            return Text.safeValueOf(businessEvent.getBookingText(bookingEntry));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Appendix that = (Appendix) o;
            // Compares every field, and uses Objects.equals for group so that two null groups
            // count as equal.
            if (blockIndex != that.blockIndex) return false;
            if (columnIndex != that.columnIndex) return false;
            if (cancelEntry != that.cancelEntry) return false;
            if (forAutoCompletePurposes != that.forAutoCompletePurposes) return false;
            if (originalCounterBookingProfitCenterOID != that.originalCounterBookingProfitCenterOID) return false;
            if (positionModelOID != that.positionModelOID) return false;
            if (rowID != that.rowID) return false;
            if (rowIndex != that.rowIndex) return false;
            return Objects.equals(group, that.group);
        }

        @Override
        public int hashCode() {
            // Mixes in every field except group. Equal appendices still get equal hashes, while
            // appendices that differ only in group share a hash and are told apart by equals.
            int hash = 31 * blockIndex;
            // Here columnIndex is added without a multiplication step. Example: blockIndex 1 and
            // columnIndex 2 give 31 * 1 + 2 = 33, and rowIndex is then folded in as 31 * 33 +
            // rowIndex.
            hash += columnIndex;
            hash = 31 * hash + rowIndex;
            hash = 31 * hash + (cancelEntry ? 1 : 0);
            hash = 31 * hash + (forAutoCompletePurposes ? 1 : 0);
            // Folds the long's high 32 bits into the low ones, as Long.hashCode does, before
            // truncating to int.
            hash = 31 * hash + (int) (originalCounterBookingProfitCenterOID ^ (originalCounterBookingProfitCenterOID >>> 32));
            hash = 31 * hash + rowID;
            hash = 31 * hash + (int) (positionModelOID ^ (positionModelOID >>> 32));
            return hash;
        }

        /**
         * Mutable, reusable builder. Each create call copies the current settings into a new
         * Appendix, so changing the builder afterwards leaves appendices already created
         * untouched.
         */
        public static class Builder {

            private int blockIndex;

            private int columnIndex;

            private int rowIndex;

            private boolean cancelEntry;

            private boolean forAutoCompletePurposes;

            private long originalCounterBookingProfitCenterOID;

            /**
             * These defaults apply when the matching setter is never called, and they take part in
             * equality. An unset rowID therefore matches only another unset one or an explicit -1.
             */
            private int rowID = -1;

            private long positionModelOID = -101L;

            private String group = "";

            public Builder setBlockIndex(int blockIndex) {
                this.blockIndex = blockIndex;
                return this;
            }

            public Builder setColumnIndex(int columnIndex) {
                this.columnIndex = columnIndex;
                return this;
            }

            public Builder setRowIndex(int rowIndex) {
                this.rowIndex = rowIndex;
                return this;
            }

            public Builder setCancelEntry(boolean cancelEntry) {
                this.cancelEntry = cancelEntry;
                return this;
            }

            public Builder setForAutoCompletePurposes(boolean forAutoCompletePurposes) {
                this.forAutoCompletePurposes = forAutoCompletePurposes;
                return this;
            }

            public Builder setOriginalCounterBookingProfitCenterOID(long originalCounterBookingProfitCenterOID) {
                this.originalCounterBookingProfitCenterOID = originalCounterBookingProfitCenterOID;
                return this;
            }

            public Builder setRowID(int rowID) {
                this.rowID = rowID;
                return this;
            }

            public Builder setPositionModelOID(long positionModelOID) {
                this.positionModelOID = positionModelOID;
                return this;
            }

            public Builder setGroup(String group) {
                this.group = group;
                return this;
            }

            public Appendix create() {
                return new Appendix(blockIndex, columnIndex, rowIndex, cancelEntry, forAutoCompletePurposes,
                        originalCounterBookingProfitCenterOID, rowID, positionModelOID, group);
            }
        }
    }
}
