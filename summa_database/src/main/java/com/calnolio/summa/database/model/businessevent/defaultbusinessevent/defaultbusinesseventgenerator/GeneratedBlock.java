/*
 * Holds one block of booking data: a name, an ordered list of booking month containers whose
 * positions are the column indexes of all booking values, and booking rows grouped per position
 * model OID in insertion order. Rows are added through a BookingRowParameter, which is obtained
 * from createParameterForBookingRowCreation, then initialized, filled through its chained setters
 * and passed to addBookingRow, which rejects a parameter that was never initialized. The
 * BlockContainer constructor and toContainer convert between this block and its client container,
 * building new month and value containers from the existing ones. Bulk changes such as replacing
 * accounts or profit centers, changing decimal digits or shrinking the month range walk a
 * flattened list of all rows and delegate to each BookingRow.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.defaultbusinesseventgenerator;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BlockContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingValueContainer;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.Row;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.SubBlock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One block of a {@link DefaultBusinessEventGenerator}: a name, the booking months (the columns)
 * and the booking rows, grouped by the position model OID of their sub block. The OID is negative
 * for auto-complete rows (see DefaultBusinessEvent#isAutoComplete).
 */
public final class GeneratedBlock {

    /**
     * Never null: the constructor and setName both replace null with Name.NIL.
     */
    private Name name;

    /**
     * The position of a container in this list is the column index used in every row's booking
     * values, so columns may only be removed together with the rows' values, as fitToNewMonthRange
     * does.
     */
    private final List<BookingMonthContainer> bookingMonthContainers;

    /** Rows per position model OID, in insertion order of the OIDs and of the rows. */
    private final Map<Long, List<BookingRow>> rowsByPositionModelOID = new LinkedHashMap<>();

    public GeneratedBlock(Name name, Collection<BookingMonthContainer> bookingMonthContainers) {
        this.name = name == null ? Name.NIL : name;
        // The ArrayList constructor takes a snapshot of the collection, in its iteration order, so
        // later changes to the caller's collection do not change this block's columns.
        this.bookingMonthContainers = new ArrayList<>(bookingMonthContainers);
    }

    /**
     * Creates the block from a client container. The identifiables of the rows are looked up by
     * their object IDs.
     */
    public GeneratedBlock(BlockContainer blockContainer) {
        // copyMonths gives the block new month container objects, so the block's list is not the
        // client container's list.
        this(blockContainer.getName(), copyMonths(blockContainer.getBookingMonthContainers()));
        for (Map.Entry<Long, SubBlock> entry : blockContainer.getSubBlockMap().entrySet()) {
            long positionModelOID = entry.getKey();
            // Creating the sub block before its rows keeps sub blocks that have no rows;
            // toContainer writes every OID back even when it is empty.
            rowsByPositionModelOID.computeIfAbsent(positionModelOID, k -> new ArrayList<>());
            for (Row row : entry.getValue().getRows()) {
                BookingRowParameter parameter = createParameterForBookingRowCreation();
                // initialize comes first because it clears every field; the setters that follow
                // fill the rest.
                parameter.initialize(positionModelOID, SarahServerUtil.getIdentifiableOrNull(row.getAccount()));
                parameter.setProfitCenter(SarahServerUtil.getIdentifiableOrNull(row.getProfitCenter()));
                parameter.setTransactionType(SarahServerUtil.getIdentifiableOrNull(row.getTransactionType()));
                parameter.setLegalEntityPartnerItem(SarahServerUtil.getIdentifiableOrNull(row.getLegalEntityPartnerItem()));
                parameter.setRowDescription(row.getDescription());
                parameter.setGroup(row.getGroup());
                parameter.setDebitCreditOrder(row.getDebitCreditOrder());
                for (Map.Entry<Integer, BookingValueContainer> value : row.getBookingValueContainers().entrySet()) {
                    // Each value is wrapped in a new BookingValueContainer built from the client's
                    // container and kept under the same column index.
                    parameter.getBookingValues().put(value.getKey(), new BookingValueContainer(value.getValue()));
                }
                // The sub block for this OID already exists, so the row is appended to it in the
                // client container's row order.
                addBookingRow(parameter);
            }
        }
    }

    private static List<BookingMonthContainer> copyMonths(List<BookingMonthContainer> months) {
        List<BookingMonthContainer> result = new ArrayList<>(months.size());
        for (BookingMonthContainer month : months) {
            result.add(new BookingMonthContainer(month));
        }
        return result;
    }

    public Name getName() {
        return name;
    }

    public void setName(Name name) {
        this.name = name == null ? Name.NIL : name;
    }

    /**
     * The live list of the booking month containers; the index of a container is the column index
     * of the booking values.
     */
    public List<BookingMonthContainer> getBookingMonthContainers() {
        // Returns the internal list itself, not a copy; a caller that adds or removes entries must
        // keep the rows' column indexes in step.
        return bookingMonthContainers;
    }

    public Iterator<BookingMonthContainer> getBookingMonthIterator() {
        // The unmodifiable wrapper makes the iterator's remove throw UnsupportedOperationException
        // instead of changing the columns.
        return Collections.unmodifiableList(bookingMonthContainers).iterator();
    }

    /** The position model OIDs of the sub blocks, in insertion order. */
    public Set<Long> getPositionModelOIDs() {
        // A read-only view that still reflects sub blocks added later.
        return Collections.unmodifiableSet(rowsByPositionModelOID.keySet());
    }

    /** True while no sub block holds a booking row. */
    public boolean hasNoBlocks() {
        // Also true when there are no sub blocks at all, because allMatch on an empty stream is
        // true; sub blocks added by addPositionModelOID without rows count as empty.
        return rowsByPositionModelOID.values().stream().allMatch(List::isEmpty);
    }

    /** The rows of the sub block of the given position model OID (empty if there is none). */
    public List<BookingRow> getBookingRows(long positionModelOID) {
        List<BookingRow> rows = rowsByPositionModelOID.get(positionModelOID);
        return rows == null ? Collections.emptyList() : Collections.unmodifiableList(rows);
    }

    /** The rows of all sub blocks, sub block after sub block. */
    public List<BookingRow> getAllPositionModelsBookingRowsList() {
        // A new list on each call, so the bulk methods below can iterate it even if a row method
        // changes the sub block lists.
        List<BookingRow> result = new ArrayList<>();
        for (List<BookingRow> rows : rowsByPositionModelOID.values()) {
            result.addAll(rows);
        }
        return result;
    }

    /** Returns the position model OID of the sub block containing the given row, or null. */
    @Nullable
    public Long getPositionModelOID(BookingRow row) {
        // A linear search over all sub blocks using the row's equals; the first sub block that
        // contains the row wins.
        for (Map.Entry<Long, List<BookingRow>> entry : rowsByPositionModelOID.entrySet()) {
            if (entry.getValue().contains(row)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** Adds an empty sub block for the position model unless it has one. */
    public void addPositionModelOID(long positionModelOID) {
        // Does nothing if the OID already has a sub block, so rows that exist are kept.
        rowsByPositionModelOID.computeIfAbsent(positionModelOID, k -> new ArrayList<>());
    }

    public BookingRowParameter createParameterForBookingRowCreation() {
        return new BookingRowParameter();
    }

    /**
     * Adds a new row built from the parameter to the sub block of the parameter's position model
     * OID. The parameter may be re-initialized and reused afterwards.
     */
    public BookingRow addBookingRow(BookingRowParameter parameter) {
        // positionModelOID stays null until initialize is called on a fresh parameter; after that
        // no method resets it to null.
        if (parameter.positionModelOID == null) {
            throw new IllegalStateException("the booking row parameter is not initialized");
        }
        BookingRow row = new BookingRow(parameter);
        // A new OID gets its sub block here, so sub blocks are ordered by the first row (or
        // addPositionModelOID call) that named them.
        rowsByPositionModelOID.computeIfAbsent(parameter.positionModelOID, k -> new ArrayList<>()).add(row);
        return row;
    }

    public boolean removeBookingRow(BookingRow row) {
        // Removes only the first occurrence found and stops at that sub block; the sub block is
        // kept even if it becomes empty.
        for (List<BookingRow> rows : rowsByPositionModelOID.values()) {
            if (rows.remove(row)) {
                return true;
            }
        }
        return false;
    }

    public BlockContainer toContainer(boolean withBookingRows, @Nullable ProfitCenter controllingProfitCenter,
            FinancialArea financialArea) {
        BlockContainer container = new BlockContainer(name, financialArea.createTreeDataNode());
        for (BookingMonthContainer month : bookingMonthContainers) {
            container.addBookingMonthContainer(new BookingMonthContainer(month));
        }
        for (Map.Entry<Long, List<BookingRow>> entry : rowsByPositionModelOID.entrySet()) {
            long positionModelOID = entry.getKey();
            // The OID is added before checking withBookingRows, so passing false still yields
            // every sub block, only without rows.
            container.addPositionModelOID(positionModelOID);
            if (!withBookingRows) {
                continue;
            }
            for (BookingRow bookingRow : entry.getValue()) {
                Row row = new Row();
                row.setAccount(SarahServerUtil.createIdentifiableViewOrNull(bookingRow.getAccount()));
                ProfitCenter profitCenter = bookingRow.getUsedProfitCenter();
                // The profit center is written only when it is set and differs from
                // controllingProfitCenter; a row booked on the controlling profit center leaves
                // the container row's profit center unset.
                if (profitCenter != null && !profitCenter.equals(controllingProfitCenter)) {
                    row.setProfitCenter(SarahServerUtil.createIdentifiableViewOrNull(profitCenter));
                }
                row.setTransactionType(SarahServerUtil.createIdentifiableViewOrNull(bookingRow.getTransactionType()));
                row.setLegalEntityPartnerItem(SarahServerUtil.createIdentifiableViewOrNull(bookingRow.getLegalEntityPartnerItem()));
                row.setDescription(bookingRow.getRowDescription());
                row.setGroup(bookingRow.getGroup());
                row.setDebitCreditOrder(bookingRow.getDebitCreditOrder());
                for (Map.Entry<Integer, BookingValueContainer> value : bookingRow.getBookingValues().entrySet()) {
                    row.putBookingValueContainer(value.getKey(), new BookingValueContainer(value.getValue()));
                }
                container.addRowForPositionModelOID(positionModelOID, row);
            }
        }
        return container;
    }

    /**
     * Replace all occurrences of accounts oldAccounts with newAccount.
     */
    public boolean replaceAccounts(Set<Account> oldAccounts, Account newAccount) {
        boolean changed = false;
        for (BookingRow row : getAllPositionModelsBookingRowsList()) {
            // The call stands left of the || so that it runs for every row; written the other way
            // round, the rows after the first change would be skipped.
            changed = row.replaceAccounts(oldAccounts, newAccount) || changed;
        }
        return changed;
    }

    public void replaceProfitCenters(Set<ProfitCenter> oldProfitCenters, ProfitCenter newProfitCenter) {
        for (BookingRow row : getAllPositionModelsBookingRowsList()) {
            // Unlike replaceAccounts, this does not report whether any row changed.
            row.replaceProfitCenters(oldProfitCenters, newProfitCenter);
        }
    }

    public void transactionCategoryChanged(Set<Account> oldAccounts) {
        for (BookingRow row : getAllPositionModelsBookingRowsList()) {
            row.transactionCategoryChanged(oldAccounts);
        }
    }

    /**
     * The arrays are indexed by currency: a row whose account is in formerRelevantAccounts[i] gets
     * its values converted from formerDecimalDigits[i] to newDecimalDigits[i].
     */
    public void decimalDigitsChanged(final Set<Account>[] formerRelevantAccounts, final int[] formerDecimalDigits,
            final int[] newDecimalDigits) {
        for (BookingRow row : getAllPositionModelsBookingRowsList()) {
            for (int i = 0; i < formerRelevantAccounts.length; i++) {
                // Null entries are skipped and the break applies only the first matching currency;
                // an account found in sets 0 and 2 is converted only with formerDecimalDigits[0]
                // and newDecimalDigits[0].
                if (formerRelevantAccounts[i] != null && formerRelevantAccounts[i].contains(row.getAccount())) {
                    row.decimalDigitsChanged(formerDecimalDigits[i], newDecimalDigits[i]);
                    break;
                }
            }
        }
    }

    /**
     * Removes the booking months (columns) lying outside the given range, together with their
     * values. Returns whether anything was removed.
     */
    public boolean fitToNewMonthRange(MonthRange newMonthRange) {
        // A sorted set, so toRemove.last() below is the highest index to remove.
        SortedSet<Integer> toRemove = new TreeSet<>();
        for (int i = 0; i < bookingMonthContainers.size(); i++) {
            if (!newMonthRange.contains(bookingMonthContainers.get(i).getMonth())) {
                toRemove.add(i);
            }
        }
        if (toRemove.isEmpty()) {
            return false;
        }
        // Removing from the highest index down keeps the lower indexes still to be removed valid;
        // with months at 0 to 4 and {1, 3} to remove, 3 goes first, then 1, leaving the old
        // columns 0, 2 and 4.
        for (int i = toRemove.last(); i >= 0; i--) {
            if (toRemove.contains(i)) {
                bookingMonthContainers.remove(i);
            }
        }
        for (BookingRow row : getAllPositionModelsBookingRowsList()) {
            // The rows get the same set of indexes from before any removal, matching their current
            // column keys.
            row.removeColumnIndexes(toRemove);
        }
        return true;
    }

    /**
     * Collects the data of a new booking row. {@link #initialize(long)} resets all data, so one
     * parameter can be used for several rows.
     */
    public static final class BookingRowParameter {

        /**
         * A Long so that null can mark a parameter that was never initialized.
         */
        private Long positionModelOID;
        private Account account;
        private ProfitCenter usedProfitCenter;
        private ProfitCenter originalCounterBookingProfitCenter;
        private TransactionType transactionType;
        private LegalEntityPartnerItem legalEntityPartnerItem;
        private String rowDescription;
        private String group;
        private int debitCreditOrder;
        /**
         * Keyed by column index; putting the same column again replaces its value, and the rest
         * keep their insertion order.
         */
        private final Map<Integer, BookingValueContainer> bookingValues = new LinkedHashMap<>();

        /**
         * Package-private, so outside this package a parameter is obtained only from
         * createParameterForBookingRowCreation.
         */
        BookingRowParameter() {
        }

        /**
         * Clears every field and the booking values, so a reused parameter carries nothing over
         * from the previous row.
         */
        public BookingRowParameter initialize(long positionModelOID) {
            this.positionModelOID = positionModelOID;
            account = null;
            usedProfitCenter = null;
            originalCounterBookingProfitCenter = null;
            transactionType = null;
            legalEntityPartnerItem = null;
            rowDescription = null;
            group = null;
            debitCreditOrder = 0;
            bookingValues.clear();
            return this;
        }

        public BookingRowParameter initialize(long positionModelOID, @Nullable Account account) {
            // The reset must come first, since it would otherwise clear the account set next.
            initialize(positionModelOID);
            this.account = account;
            return this;
        }

        public long getPositionModelOID() {
            // Unboxes the Long, so this throws NullPointerException on a parameter that was never
            // initialized.
            return positionModelOID;
        }

        public Account getAccount() {
            return account;
        }

        public BookingRowParameter setAccount(Account account) {
            this.account = account;
            return this;
        }

        public ProfitCenter getUsedProfitCenter() {
            return usedProfitCenter;
        }

        /**
         * Sets usedProfitCenter only; originalCounterBookingProfitCenter has its own setter.
         */
        public BookingRowParameter setProfitCenter(@Nullable ProfitCenter profitCenter) {
            this.usedProfitCenter = profitCenter;
            return this;
        }

        public ProfitCenter getOriginalCounterBookingProfitCenter() {
            return originalCounterBookingProfitCenter;
        }

        public BookingRowParameter setOriginalCounterBookingProfitCenter(@Nullable ProfitCenter profitCenter) {
            this.originalCounterBookingProfitCenter = profitCenter;
            return this;
        }

        public TransactionType getTransactionType() {
            return transactionType;
        }

        public BookingRowParameter setTransactionType(@Nullable TransactionType transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public LegalEntityPartnerItem getLegalEntityPartnerItem() {
            return legalEntityPartnerItem;
        }

        public BookingRowParameter setLegalEntityPartnerItem(@Nullable LegalEntityPartnerItem legalEntityPartnerItem) {
            this.legalEntityPartnerItem = legalEntityPartnerItem;
            return this;
        }

        public String getRowDescription() {
            return rowDescription;
        }

        public BookingRowParameter setRowDescription(@Nullable String rowDescription) {
            this.rowDescription = rowDescription;
            return this;
        }

        public String getGroup() {
            return group;
        }

        public BookingRowParameter setGroup(@Nullable String group) {
            this.group = group;
            return this;
        }

        public int getDebitCreditOrder() {
            return debitCreditOrder;
        }

        public BookingRowParameter setDebitCreditOrder(int debitCreditOrder) {
            this.debitCreditOrder = debitCreditOrder;
            return this;
        }

        public BookingRowParameter addBookingValue(int columnIndex, long value) {
            return addBookingValue(columnIndex, value, null);
        }

        public BookingRowParameter addBookingValue(int columnIndex, long value, @Nullable String comment) {
            // Replaces any value already stored for this column index.
            bookingValues.put(columnIndex, new BookingValueContainer(value, comment));
            return this;
        }

        public BookingRowParameter addBookingValue(int columnIndex, @NotNull BookingValueContainer container) {
            bookingValues.put(columnIndex, container);
            return this;
        }

        public Map<Integer, BookingValueContainer> getBookingValues() {
            // The live map; the BlockContainer constructor fills it directly through this getter.
            return bookingValues;
        }
    }
}
