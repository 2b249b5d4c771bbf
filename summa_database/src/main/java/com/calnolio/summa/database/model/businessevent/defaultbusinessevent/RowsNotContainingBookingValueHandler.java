/*
 * Keeps, per position-model OID, a list of rows that carry no booking value, each row tying an
 * account to an optional partner item, profit center, transaction type, group and row ID. addRow
 * appends rows under an OID key that may be negative. groupRowsByPositionModel later recomputes
 * each row's OID from its account and the key's sign, and moves rows whose account now resolves to
 * another OID. asQueueHandler and getPositionModelOIDs use that recomputed grouping, while
 * getRowsByOID and getOldPositionModelOID use the stored keys. Listener registration,
 * property-change handling and removeRowsReferencing keep rows in step with the objects they
 * reference.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.eclipse.collections.impl.set.mutable.UnifiedSet;
import org.jetbrains.annotations.NotNull;

/**
 * Persistent owner of all value-less rows of one business event; the single persistent field is
 * the map from stored position-model OID to its row list, exposed to the persistence layer as
 * field index 0.
 */
@Persistent
public final class RowsNotContainingBookingValueHandler extends DefaultPersistentObject implements DefaultObjectGraphMember {

    // key: position model OID; its sign is passed on when resolving the OID from the account
    private PersistentMap<Long, PersistentList<RowNotContainingBookingValue>> rowsByPositionModel;

    /**
     * Starts with an empty map, so every lookup returns null until addRow has stored a list for
     * that key.
     */
    RowsNotContainingBookingValueHandler() {
        rowsByPositionModel = new PersistentHashMap<>();
    }

    /**
     * Builds a row for the given index and account, fills its optional references and group, and
     * appends it to the list stored under positionModelOID, creating that list on first use.
     */
    void addRow(int index, long positionModelOID, Account account, ProfitCenter profitCenter, LegalEntityPartnerItem legalEntityPartnerItem, TransactionType transactionType, DefaultBusinessEvent.RowIDManager rowIDManager, DefaultBusinessEventBlock businessEventBlock, int debitCreditSequence, String group) {
        // A null result means no row has been stored for this key yet; the list is created below.
        PersistentList<RowNotContainingBookingValue> rows = rowsByPositionModel.get(positionModelOID);
        RowNotContainingBookingValue row = new RowNotContainingBookingValue(index, account, this);
        row.setGroup(group);

        // A freshly created list is not yet in the map; the put after the append stores it, and
        // for an existing list the put just rewrites the same entry.
        if (rows == null) {
            rows = new PersistentArrayList<>();
        }

        // Each setter returns the row itself, which lets the three writes be chained on one
        // expression.
        row.setLegalEntityPartnerItem(legalEntityPartnerItem)
               .setProfitCenter(profitCenter)
               .setTransactionType(transactionType);

        // Only OIDs for which DefaultBusinessEvent demands a row ID consume one; other rows never
        // have their row ID field written here.
        if (DefaultBusinessEvent.requiresRowID(positionModelOID)) {
            // The row ID comes from the event-wide manager, so IDs are shared across all handlers
            // that use the same manager.
            int rowID = rowIDManager.nextRowID();
            row.setRowID(rowID);
            // Records the debit/credit sequence under the new row ID in the block, so the block
            // can later order rows by that sequence.
            businessEventBlock.addDebitCreditOrder(rowID, debitCreditSequence);
        }

        // Rows keep insertion order within a key, which is the order the queues later see them in.
        rows.add(row);
        rowsByPositionModel.put(positionModelOID, rows);
    }

    /**
     * Drops every row whose account, partner item, profit center or transaction type is the very
     * same object (reference comparison) as the given subject. Lists that become empty stay in the
     * map under their key.
     */
    void removeRowsReferencing(PersistentListenerSubject persistentListenerSubject) {
        for (PersistentList<RowNotContainingBookingValue> rows : rowsByPositionModel.values()) {
            // removeIf mutates each persistent list in place, so the change goes into the
            // persistent map without a put.
            rows.removeIf(row -> row.isReferencing(persistentListenerSubject));
        }
    }

    /**
     * Each call builds a fresh grouping, so queues handed out by one handler are independent of
     * those from another call; polling them does not touch the persistent lists.
     */
    RowsAsQueueHandler asQueueHandler() {
        return new RowsAsQueueHandler(groupRowsByPositionModel());
    }

    /**
     * Registers, for every stored row, the objects that row references; see the row's own
     * registerListeners for which ones count.
     */
    void registerListeners(ListenerRegistrationHelper listenerRegistrationHelper) {
        for (PersistentList<RowNotContainingBookingValue> rows : rowsByPositionModel.values()) {
            for (RowNotContainingBookingValue row : rows) {
                row.registerListeners(listenerRegistrationHelper);
            }
        }
    }

    /**
     * Reacts only to a change of the property named property_transactionCategory. In that case
     * every row whose account matches the notification key (compared with Util.equals) gets the
     * default transaction type, whatever type it had before.
     */
    void onPropertyChanged(PersistentNotificationKey persistentNotificationKey, PropertyChangeEvent propertyChangeEvent) {
        if (propertyChangeEvent.getPropertyName().equals("property_transactionCategory")) {
            // The default type is fetched once before the loops, from the transaction-type model
            // of the current SummaRoot.
            DefaultTransactionType defaultTransactionType =  SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType();
            for (Map.Entry<Long, PersistentList<RowNotContainingBookingValue>> rowsByOID : rowsByPositionModel.entrySet()) {
                for (RowNotContainingBookingValue row : rowsByOID.getValue()) {
                    // Rows under all keys are checked, because the same account can appear under
                    // several position-model OIDs.
                    if (Util.equals(row.getAccount(), persistentNotificationKey)) {
                        row.setTransactionType(defaultTransactionType);
                    }
                }
            }
        }
    }

    /**
     * Returns the keys of the recomputed grouping, not the stored keys. So an OID only appears if
     * at least one row currently resolves to it, and emptied lists contribute nothing.
     */
    Set<Long> getPositionModelOIDs() {
        return Collections.unmodifiableSet(groupRowsByPositionModel().keySet());
    }

    /**
     * Looks up by the stored key as given, without recomputing OIDs from accounts. A missing key
     * yields an empty immutable set.
     */
    Set<DefaultBusinessEventEntryCapable> getRowsByOID(Long positionModelOID) {
        PersistentList<RowNotContainingBookingValue> timeRangeParam = rowsByPositionModel.get(positionModelOID);
        if (timeRangeParam == null) {
            return Collections.emptySet();
        } else {
            // Copies the list into a new set, so row order is not kept and equal rows collapse
            // into one entry; changes to the result do not reach the stored list.
            return new UnifiedSet<>(timeRangeParam);
        }
    }

    /**
     * Regroups all stored rows by the OID their account resolves to now. Example: a row stored
     * under key -7 whose account, with the negative flag set, resolves to 7 stays under -7. If it
     * resolves to 9 instead, it is queued under 9 after every row that already matched.
     */
    private HashMap<Long, Queue<RowNotContainingBookingValue>> groupRowsByPositionModel() {
        // A plain, non-persistent map built for this call only; nothing here writes back to
        // rowsByPositionModel.
        HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModelLong = new HashMap<>();
        // Insertion order is kept so that moved rows are queued in the order they were met while
        // scanning.
        Map<RowNotContainingBookingValue, Long> rowsWithNonMatchingOIDToPositionModelOID = new LinkedHashMap<>();
        for (Map.Entry<Long, PersistentList<RowNotContainingBookingValue>> rowsByOID : rowsByPositionModel.entrySet()) {
            Long positionModelOIDFromMap = rowsByOID.getKey();
            for (RowNotContainingBookingValue row : rowsByOID.getValue()) {
                // The key's sign is passed as a flag, and the result is compared with the key's
                // absolute value below.
                long positionModelOIDFromAccountAndSign = DefaultBusinessEvent.getPositionModelOID(row.getAccount(), positionModelOIDFromMap < 0);
                // A matching row is queued under the original, possibly negative key, so the sign
                // survives for matching rows.
                if (positionModelOIDFromAccountAndSign == Math.abs(positionModelOIDFromMap)) {
                    enqueueRow(rowsByPositionModelLong, row, positionModelOIDFromMap);
                } else {
                    // Moved rows are held back until all matching rows are queued, so in any queue
                    // they come after the rows that already belonged to it.
                    rowsWithNonMatchingOIDToPositionModelOID.put(row, positionModelOIDFromAccountAndSign);
                }
            }
        }

        // at this point the rows whose oid matches their key in the map are grouped
        // now the rows whose positionModelOID differs from their key in the map are grouped

        for (Map.Entry<RowNotContainingBookingValue, Long> rowWithNonMatchingOIDToPositionModelOID : rowsWithNonMatchingOIDToPositionModelOID.entrySet()) {
            // The recomputed OID from the account becomes the queue key here, not the stored key.
            Long positionModelOIDFromAccount = rowWithNonMatchingOIDToPositionModelOID.getValue();
            enqueueRow(rowsByPositionModelLong, rowWithNonMatchingOIDToPositionModelOID.getKey(), positionModelOIDFromAccount);
        }
        // Only keys that received at least one row are present in the result.
        return rowsByPositionModelLong;
    }

    /**
     * Appends the row to the queue for positionModelOID, creating and storing an ArrayDeque the
     * first time that OID is seen.
     */
    private void enqueueRow(HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModelLong, RowNotContainingBookingValue row, long positionModelOID) {
        Queue<RowNotContainingBookingValue> rowsMatched = rowsByPositionModelLong.get(positionModelOID);
        if (rowsMatched == null) {
            rowsMatched = new ArrayDeque<>();
            rowsByPositionModelLong.put(positionModelOID, rowsMatched);
        }
        rowsMatched.add(row);
    }

    /**
     * Returns the stored key of the first list that contains the row, which is the OID the row was
     * filed under, before any recomputation. The scan is linear over all lists.
     */
    @SuppressWarnings("NonBooleanMethodNameMayNotStartWithQuestion")
    private Long findPositionModelOID(RowNotContainingBookingValue row) {
        for (Map.Entry<Long, PersistentList<RowNotContainingBookingValue>> rowsByOID : rowsByPositionModel.entrySet()) {
            if (rowsByOID.getValue().contains(row)) {
                return rowsByOID.getKey();
            }
        }
        // Reached only when no stored list contains the row.
        throw new IllegalArgumentException("snh: Could not find the row not containing booking value!");
    }


   /**
    * Base for wrappers around one grouping result; it keeps the map it is given rather than a
    * copy.
    */
   static class RowsByPositionModelHandler {
       // grouped by positionModelOID
       HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModel;

        /**
         * The map is kept as given, so callers share the same queues with whoever built it.
         */
        RowsByPositionModelHandler(HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModel) {
            this.rowsByPositionModel = rowsByPositionModel;
        }
    }

    /**
     * Hands out, per OID, the queue of rows from one grouping pass, so callers can consume rows in
     * order.
     */
    static final class RowsAsQueueHandler extends RowsByPositionModelHandler {

        RowsAsQueueHandler(HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModel) {
            super(rowsByPositionModel);
        }

        /**
         * Never returns null: an OID without rows gets a new empty deque.
         */
        @NotNull
        Queue<RowNotContainingBookingValue> getQueue(long positionModelOID) {
            Queue<RowNotContainingBookingValue> rows = rowsByPositionModel.get(positionModelOID);
            if (rows == null) {
                // This empty deque is not stored in the map, so rows added to it are not seen by
                // later calls.
                return new ArrayDeque<>();
            }
            return rows;
        }
    }

    /**
     * Wraps a grouping result in the same way as RowsAsQueueHandler and adds no methods of its
     * own.
     */
    static final class MaxRowIndexHandler extends RowsByPositionModelHandler {

        MaxRowIndexHandler(HashMap<Long, Queue<RowNotContainingBookingValue>> rowsByPositionModel) {
            super(rowsByPositionModel);
        }
    }


    /**
     * One persistent value-less row: a row index, an account, optional references, a row ID and a
     * group, plus a link back to the handler that files it.
     */
    @SuppressWarnings({"UnusedDeclaration", "NonSerializableFieldInSerializableClass"})
    @Persistent
    public static final class RowNotContainingBookingValue extends DefaultPersistentObject implements Comparable, DefaultBusinessEventEntryCapable, DefaultBusinessEventRowCapable, DefaultObjectGraphMember {

        // Position of the row, and the only key used by compareTo.
        private int rowIndex;
        // Read straight from this field by getAccount, isReferencing and
        // transactionCategoryChanged.
        private Account account;
        // Written and read through readField/writeField at index 2 rather than by direct access.
        private LegalEntityPartnerItem legalEntityPartnerItem;
        // Accessed through readField/writeField at index 3; null is a valid value.
        private ProfitCenter profitCenter;
        // Accessed through readField/writeField at index 4; null is a valid value and means the
        // row is skipped by transactionCategoryChanged.
        private TransactionType transactionType;
        // Accessed through readField/writeField at index 5; written only when addRow assigns an
        // ID.
        private int rowID;
        // Accessed through readField/writeField at index 6.
        private String group;
        // Back link used by getOldPositionModelOID to find the stored key of this row.
        private RowsNotContainingBookingValueHandler rowsNotContainingBookingValueHandler;

        // The field constants must match the case numbers in the _ln_ switches, since readField
        // and writeField pass them on unchanged.
        private static int ROW_INDEX_FIELD = 0;
        private static int ACCOUNT_FIELD = 1;
        private static int LEGAL_ENTITY_PARTNER_ITEM_FIELD = 2;
        private static int PROFIT_CENTER_FIELD = 3;
        private static int TRANSACTION_TYPE_FIELD = 4;
        private static int ROW_ID_FIELD = 5;
        private static int GROUP_FIELD = 6;
        private static int ROWS_HANDLER_FIELD = 7;
        // Must equal the count returned by _ln_getFieldCount.
        private static int FIELD_COUNT = 8;

        // Sets index, account and owner directly; the other fields are filled by the chained
        // setters in addRow.
        @SuppressWarnings({"MagicNumber", "StaticVariableMayNotBeInitialized"})
        private RowNotContainingBookingValue(int rowIndex, Account account, RowsNotContainingBookingValueHandler rowsNotContainingBookingValueHandler) {
            this.rowIndex = rowIndex;
            this.account = account;
            this.rowsNotContainingBookingValueHandler = rowsNotContainingBookingValueHandler;
        }

        // Orders rows by ascending row index; Integer.compare avoids the overflow a subtraction
        // could cause for far-apart indices.
        public int compareTo(@NotNull RowNotContainingBookingValue row) {
            return Integer.compare(this.rowIndex, row.getRowIndex());
        }

        // A value-less row cannot have children, so any add is rejected. One way to get here is
        // two rows sharing a row index.
        @Override
        public void add(DefaultBusinessEventEntryCapable child) {
            throw new IllegalStateException("snh: Cannot add an entry to rows not containing values! Probably two rows are associated with the same row index!");
        }

        // Returns the key the row is filed under in the owning handler, and throws
        // IllegalArgumentException if no stored list holds this row.
        @SuppressWarnings("NonBooleanMethodNameMayNotStartWithQuestion")
        @Override
        public Long getOldPositionModelOID() {
            return rowsNotContainingBookingValueHandler.findPositionModelOID(this);
        }

        // Marks the row as one without values, which is what gives it its row type.
        @Override
        public DefaultBusinessEventRowCapable.RowType getRowType() {
            return RowType.WITHOUT_VALUES;
        }

        // Read from the Java field directly, without going through the transaction.
        @SuppressWarnings({"WeakerAccess", "JavaDoc"})
        public int getRowIndex() {
            return rowIndex;
        }

        // Read from the Java field directly, without going through the transaction.
        @SuppressWarnings({"JavaDoc", "WeakerAccess"})
        public Account getAccount() {
            return account;
        }

        // Reads through the change manager of the current transaction; may return null.
        @SuppressWarnings({"WeakerAccess", "JavaDoc"})
        public LegalEntityPartnerItem getLegalEntityPartnerItem() {
            Transaction txn = Transaction.current();
            return (LegalEntityPartnerItem) readField(LEGAL_ENTITY_PARTNER_ITEM_FIELD, txn);
        }

        // Writes through the current transaction and returns this for chaining.
        @SuppressWarnings("JavaDoc")
        RowNotContainingBookingValue setLegalEntityPartnerItem(LegalEntityPartnerItem legalEntityPartnerItem) {
            Transaction txn = Transaction.current();
            writeField(legalEntityPartnerItem, LEGAL_ENTITY_PARTNER_ITEM_FIELD, txn);
            return this;
        }

        @SuppressWarnings({"JavaDoc", "WeakerAccess"})
        public ProfitCenter getProfitCenter() {
            Transaction txn = Transaction.current();
            return (ProfitCenter) readField(PROFIT_CENTER_FIELD, txn);
        }

        // Same classification as getRowType, here for the entry view of the row.
        @Override
        public EntryType getEntryType() {
            return EntryType.WITHOUT_VALUES;
        }

        // The row serves as its own row view.
        @Override
        public DefaultBusinessEventRowCapable getAsRow() {
            return this;
        }

        @SuppressWarnings({"JavaDoc", "WeakerAccess"})
        RowNotContainingBookingValue setProfitCenter(ProfitCenter profitCenter) {
            Transaction txn = Transaction.current();
            writeField(profitCenter, PROFIT_CENTER_FIELD, txn);

            return this;
        }

        // Writes through the current transaction and returns this for chaining.
        @SuppressWarnings({"JavaDoc", "WeakerAccess"})
        RowNotContainingBookingValue setRowID(int rowID) {
            Transaction txn = Transaction.current();
            writeField(rowID, ROW_ID_FIELD, txn);
            return this;
        }

        // The stored value is unboxed from Integer, so it is only meaningful once setRowID has
        // been called.
        @SuppressWarnings("JavaDoc")
        public int getRowID() {
            Transaction txn = Transaction.current();
            return (Integer) readField(ROW_ID_FIELD, txn);
        }

        // Reads the group through the current transaction; it may be null when addRow was given
        // null.
        public String getGroup() {
            Transaction txn = Transaction.current();
            return (String) readField(GROUP_FIELD, txn);
        }

        // Unlike the other setters it returns nothing, so it is not chained in addRow.
        public void setGroup(String group) {
            Transaction txn = Transaction.current();
            writeField(group, GROUP_FIELD, txn);
        }

        // Reads through the current transaction; null means no transaction type is set.
        @SuppressWarnings("JavaDoc")
        @Override
        public TransactionType getTransactionType() {
            Transaction txn = Transaction.current();
            return (TransactionType) readField(TRANSACTION_TYPE_FIELD, txn);
        }

        // Writes through the current transaction and returns this for chaining.
        @SuppressWarnings({"JavaDoc", "WeakerAccess"})
        RowNotContainingBookingValue setTransactionType(TransactionType transactionType) {
            Transaction txn = Transaction.current();
            writeField(transactionType, TRANSACTION_TYPE_FIELD, txn);
            return this;
        }

        // Clears the transaction type if the row's account is contained in any of the given sets.
        // Rows that already lack a type are left alone.
        @SuppressWarnings("JavaDoc")
        public void transactionCategoryChanged(Set<Account>[] defaultAccountsByParentTransactionCategories) {
            Transaction txn = Transaction.current();
            // a row without transaction type is not affected by the change
            if ((TransactionType) readField(TRANSACTION_TYPE_FIELD, txn) == null) {
                return;
            }
            // Sets are checked in array order; an empty array changes nothing.
            for (Set<Account> defaultAccountsByParentTransactionCategory : defaultAccountsByParentTransactionCategories) {
                if (defaultAccountsByParentTransactionCategory.contains(account)) {
                    // The first match clears the type and ends the method, so later sets are not
                    // looked at.
                    writeField(null, TRANSACTION_TYPE_FIELD, txn);
                    return;
                }

            }
        }

        // Registers the account only when it is a BookableAccount, and each other reference only
        // when it is not null.
        @SuppressWarnings("MagicCharacter")
        private void registerListeners(ListenerRegistrationHelper listenerRegistrationHelper) {
            Transaction txn = Transaction.current();
            // Accounts of other kinds are never registered here.
            if (account instanceof BookableAccount) {
                listenerRegistrationHelper.register(account);
            }

            // The field is read once for the test and again for the registration, both in the same
            // transaction.
            if ((LegalEntityPartnerItem) readField(LEGAL_ENTITY_PARTNER_ITEM_FIELD, txn) != null) { // null is a legal value
                listenerRegistrationHelper.register((LegalEntityPartnerItem) readField(LEGAL_ENTITY_PARTNER_ITEM_FIELD, txn));
            }

            if ((ProfitCenter) readField(PROFIT_CENTER_FIELD, txn) != null) { // null is a legal value
                listenerRegistrationHelper.register((ProfitCenter) readField(PROFIT_CENTER_FIELD, txn));
            }

            // can be null
            if ((TransactionType) readField(TRANSACTION_TYPE_FIELD, txn) != null) {
                listenerRegistrationHelper.register((TransactionType) readField(TRANSACTION_TYPE_FIELD, txn));
            }
        }

        // True when the subject is the identical object held as account, partner item, profit
        // center or transaction type; equal but distinct objects do not count.
        @SuppressWarnings("NonBooleanMethodNameMayNotStartWithQuestion")
        private boolean isReferencing(PersistentListenerSubject persistentListenerSubject) {
            Transaction txn = Transaction.current();
            return persistentListenerSubject == account ||
                    persistentListenerSubject == (LegalEntityPartnerItem) readField(LEGAL_ENTITY_PARTNER_ITEM_FIELD, txn) ||
                     persistentListenerSubject == (ProfitCenter) readField(PROFIT_CENTER_FIELD, txn) ||
                     persistentListenerSubject == (TransactionType) readField(TRANSACTION_TYPE_FIELD, txn);
        }

        // Raw Comparable entry point: it casts the argument, so comparing with anything other than
        // a row throws ClassCastException.
        @Override
        public int compareTo(@NotNull Object o) {
            return this.compareTo((RowNotContainingBookingValue) o);
        }

        // Returns the Java field for each index 0 to 7 in the order of the field constants; any
        // other index throws IllegalStateException.
        public Object _ln_getFieldValue(int _ln_index) {
            try {
                switch (_ln_index) {
                    case 0:
                        return this.rowIndex;
                    case 1:
                        return this.account;
                    case 2:
                        return this.legalEntityPartnerItem;
                    case 3:
                        return this.profitCenter;
                    case 4:
                        return this.transactionType;
                    case 5:
                        return this.rowID;
                    case 6:
                        return this.group;
                    case 7:
                        return this.rowsNotContainingBookingValueHandler;
                }
            } catch (IllegalStateException e) {
                throw wrapError(e);
            }
            // Reached for any index outside 0 to 7.
            throw new IllegalStateException ("wrong index: " + _ln_index);
        }

        // Assigns the Java field for each index 0 to 7; the casts throw ClassCastException for a
        // value of the wrong type, and a null for index 0 or 5 fails on unboxing.
        public void _ln_setFieldValue(int _ln_index, Object _ln_value) {
            try {
                switch (_ln_index) {
                    case 0:
                        this.rowIndex = (Integer) _ln_value;
                        return;
                    case 1:
                        this.account = (Account) _ln_value;
                        return;
                    case 2:
                        this.legalEntityPartnerItem = (LegalEntityPartnerItem) _ln_value;
                        return;
                    case 3:
                        this.profitCenter = (ProfitCenter) _ln_value;
                        return;
                    case 4:
                        this.transactionType = (TransactionType) _ln_value;
                        return;
                    case 5:
                        this.rowID = (Integer) _ln_value;
                        return;
                    case 6:
                        this.group = (String) _ln_value;
                        return;
                    case 7:
                        this.rowsNotContainingBookingValueHandler = (RowsNotContainingBookingValueHandler) _ln_value;
                        return;
                }
            } catch (IllegalStateException e) {
                throw wrapError(e);
            }
            throw new IllegalStateException ("wrong index: " + _ln_index);
        }

        // Eight fields, matching FIELD_COUNT and the switch cases 0 to 7.
        @Override
        public int _ln_getFieldCount() {
            return 8;
        }

        // Names match the Java field names in the same index order used by the value accessors.
        public String _ln_getFieldName(int _ln_index) {
            try {
                switch (_ln_index) {
                    case 0:
                        return "rowIndex";
                    case 1:
                        return "account";
                    case 2:
                        return "legalEntityPartnerItem";
                    case 3:
                        return "profitCenter";
                    case 4:
                        return "transactionType";
                    case 5:
                        return "rowID";
                    case 6:
                        return "group";
                    case 7:
                        return "rowsNotContainingBookingValueHandler";
                }
            } catch (IllegalStateException e) {
                throw wrapError(e);
            }
            throw new IllegalStateException ("wrong index: " + _ln_index);
        }

        // No field of the row is held as swap data.
        public boolean _ln_isSwappedField(int _ln_index) {
            try {
                switch (_ln_index) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return false;
                }
            } catch (IllegalStateException e) {
                throw wrapError(e);
            }
            throw new IllegalStateException ("wrong index: " + _ln_index);
        }

        // Resolves the value through the change manager of the given transaction, with the index
        // passed unshifted.
        private Object readField(int _ln_index, Transaction _ln_transaction) {
            return _ln_getChangeManager(_ln_transaction).getFieldValue(this, _ln_index + 0, _ln_transaction);
        }

        private void writeField(Object _ln_value, int _ln_index, Transaction _ln_transaction) {
            _ln_getChangeManager(_ln_transaction).setFieldValue(this, _ln_index + 0, _ln_value, _ln_transaction);
        }

        // Swap data indices are shifted past the fields of the superclass.
        private Object readSwapField(int _ln_index, Transaction _ln_transaction) {
            return _ln_transaction.readSwapData(this, _ln_index + super._ln_getFieldCount());
        }

        private void writeSwapField(Object _ln_value, int _ln_index, Transaction _ln_transaction) {
            _ln_transaction.writeSwapData(this, _ln_index + super._ln_getFieldCount(), (Data) _ln_value);
        }

        // Both of these constructors only pass the element to the superclass and assign no field
        // here.
        public RowNotContainingBookingValue(LogConstructorElement _ln_arg) {
            super(_ln_arg);
        }

        public RowNotContainingBookingValue(InstanceConstructorElement _ln_arg) {
            super(_ln_arg);
        }

        // Returns the exception unchanged, so the catch blocks rethrow the same instance.
        private static IllegalStateException wrapError(IllegalStateException e) {
            return e;
        }

    }

    /**
     * Returns the exception unchanged, so the outer catch blocks rethrow the same instance.
     */
    private static IllegalArgumentException wrapError(IllegalArgumentException e) {
        return e;
    }

    /**
     * Index of rowsByPositionModel in the outer _ln_ switches.
     */
    private static int ROWS_FIELD_INDEX = 0;

    private static int UNUSED_INDEX_ONE = 1;

    /**
     * Only index 0, the row map, exists; any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int _ln_index) {
        try {
            switch (_ln_index) {
                case 0:
                    return this.rowsByPositionModel;
            }
        } catch (IllegalArgumentException e) {
            throw wrapError(e);
        }
        throw new IllegalStateException ("wrong index: " + _ln_index);
    }

    /**
     * Replaces the whole row map; the unchecked cast throws ClassCastException only when the value
     * is not a PersistentMap at all.
     */
    public void _ln_setFieldValue(int _ln_index, Object _ln_value) {
        try {
            switch (_ln_index) {
                case 0:
                    this.rowsByPositionModel =  (PersistentMap<Long, PersistentList<RowNotContainingBookingValue>>) _ln_value;
                    return;
            }
        } catch (IllegalArgumentException e) {
            throw wrapError(e);
        }
        throw new IllegalStateException ("wrong index: " + _ln_index);
    }

    /**
     * One persistent field, the row map.
     */
    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    /**
     * The returned name matches the Java field at index 0.
     */
    public String _ln_getFieldName(int _ln_index) {
        try {
            switch (_ln_index) {
                case 0:
                    return "rowsByPositionModel";
            }
        } catch (IllegalArgumentException e) {
            throw wrapError(e);
        }
        throw new IllegalStateException ("wrong index: " + _ln_index);
    }

    /**
     * The row map is not held as swap data.
     */
    public boolean _ln_isSwappedField(int _ln_index) {
        try {
            switch (_ln_index) {
                case 0:
                    return false;
            }
        } catch (IllegalArgumentException e) {
            throw wrapError(e);
        }
        throw new IllegalStateException ("wrong index: " + _ln_index);
    }

    /**
     * Same unshifted change-manager access as in the row class, for this handler's own field.
     */
    private Object readField(int _ln_index, Transaction _ln_transaction) {
        return _ln_getChangeManager(_ln_transaction).getFieldValue(this, _ln_index + 0, _ln_transaction);
    }

    private void writeField(Object _ln_value, int _ln_index, Transaction _ln_transaction) {
        _ln_getChangeManager(_ln_transaction).setFieldValue(this, _ln_index + 0, _ln_value, _ln_transaction);
    }

    /**
     * As in the row class, swap indices start after the superclass's fields.
     */
    private Object readSwapField(int _ln_index, Transaction _ln_transaction) {
        return _ln_transaction.readSwapData(this, _ln_index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object _ln_value, int _ln_index, Transaction _ln_transaction) {
        _ln_transaction.writeSwapData(this, _ln_index + super._ln_getFieldCount(), (Data) _ln_value);
    }

    /**
     * Both of these constructors only pass the element to the superclass and assign no field here.
     */
    public RowsNotContainingBookingValueHandler(LogConstructorElement _ln_arg) {
        super(_ln_arg);
    }

    public RowsNotContainingBookingValueHandler(InstanceConstructorElement _ln_arg) {
        super(_ln_arg);
    }

}
