package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A block of a default business event: its booking months (one value column each, in order) and
 * its rows, grouped in sub blocks by the position model they book on.
 */
public class BlockContainer implements Serializable {

    private Name name;
    private final FinancialAreaTreeDataNode financialArea;
    private final List<BookingMonthContainer> bookingMonthContainers = new ArrayList<>();
    private final Map<Long, SubBlock> subBlocks = new LinkedHashMap<>();
    /** The debit/credit ledger lists (key -101 and -102), kept as the same list objects while they are refreshed. */
    private final Map<Long, List<Row>> ledgerRows = new HashMap<>();

    /** Key of the combined debit/credit rows (sub blocks 1717 and 1818). */
    public static final long CREDIT_DEBIT_KEY = -101L;
    /** Key of the combined auto-complete debit/credit rows (sub blocks -1717 and -1818). */
    public static final long AUTO_COMPLETE_KEY = -102L;

    public BlockContainer(@NotNull Name name, FinancialAreaTreeDataNode financialArea) {
        this.name = name;
        this.financialArea = financialArea;
    }

    /** A copy with copies of the months and sub blocks (the rows are copied too). */
    public BlockContainer(@NotNull BlockContainer original) {
        this(original.name, original.financialArea);
        for (BookingMonthContainer month : original.bookingMonthContainers) {
            bookingMonthContainers.add(new BookingMonthContainer(month));
        }
        for (Map.Entry<Long, SubBlock> entry : original.subBlocks.entrySet()) {
            subBlocks.put(entry.getKey(), new SubBlock(entry.getValue()));
        }
    }

    @NotNull
    public Name getName() {
        return name;
    }

    public void setName(@NotNull Name name) {
        this.name = name;
    }

    public FinancialAreaTreeDataNode getFinancialArea() {
        return financialArea;
    }

    public List<BookingMonthContainer> getBookingMonthContainers() {
        return Collections.unmodifiableList(bookingMonthContainers);
    }

    public void addBookingMonthContainer(@NotNull BookingMonthContainer bookingMonthContainer) {
        bookingMonthContainers.add(bookingMonthContainer);
    }

    /**
     * Takes the months in their new order; the rows' values move by the mapping from old to new
     * column, those mapped to no month (at or after the last one) go.
     */
    public void adjustColumnIndexes(@NotNull List<BookingMonthContainer> months, @NotNull Map<Integer, Integer> columnMapping) {
        bookingMonthContainers.clear();
        bookingMonthContainers.addAll(months);
        for (SubBlock subBlock : subBlocks.values()) {
            subBlock.adjustColumnIndexes(columnMapping, months.size());
        }
    }

    /** The sub blocks by position model OID; the live map, in the order they were added. */
    public Map<Long, SubBlock> getSubBlockMap() {
        return subBlocks;
    }

    @Nullable
    public SubBlock getSubBlock(long positionModelOID) {
        return subBlocks.get(positionModelOID);
    }

    /** Adds an empty sub block for the position model unless it has one. */
    public void addPositionModelOID(long positionModelOID) {
        subBlocks.computeIfAbsent(positionModelOID, oid -> new SubBlock());
    }

    public void addSubBlock(long positionModelOID, @NotNull SubBlock subBlock) {
        subBlocks.put(positionModelOID, subBlock);
    }

    public void addRowForPositionModelOID(long positionModelOID, @NotNull Row row) {
        subBlocks.computeIfAbsent(positionModelOID, oid -> new SubBlock()).addRow(row);
    }

    /**
     * The sum of the rows' values in the month column.
     *
     * @param column the index of the booking month
     * @param isPercentage whether the values are percentages (kept with two more decimal digits)
     * @param summingUpNegativeAmounts whether negative amounts count; else only positive ones are summed
     */
    @NotNull
    public FormattedNumber calculateFormattedSum(int column, @NotNull List<Row> rows, boolean isPercentage, int numberOfDecimals,
            boolean summingUpNegativeAmounts) {
        long sum = 0;
        for (Row row : rows) {
            BookingValueContainer value = row.getBookingValueContainerAt(column);
            if (value != null && (summingUpNegativeAmounts || value.getValue() > 0)) {
                sum += value.getValue();
            }
        }
        return new FormattedNumber(sum, isPercentage ? numberOfDecimals + 2 : numberOfDecimals, false);
    }

    /** The sum of the month column over all rows of the position model's sub block (zero without one). */
    @NotNull
    public FormattedNumber calculateTotalSumForPositionModelOID(long positionModelOID, int numberOfDecimals, boolean isPercentage, int column,
            boolean summingUpNegativeAmounts) {
        SubBlock subBlock = subBlocks.get(positionModelOID);
        List<Row> rows = subBlock == null ? Collections.emptyList() : subBlock.getRows();
        return calculateFormattedSum(column, rows, isPercentage, numberOfDecimals, summingUpNegativeAmounts);
    }

    // ---- debit/credit ledger rows -------------------------------------------------------

    private static long debitOID(long key) {
        return key == AUTO_COMPLETE_KEY ? -1717L : 1717L;
    }

    private static long creditOID(long key) {
        return key == AUTO_COMPLETE_KEY ? -1818L : 1818L;
    }

    private static boolean isDebitRow(Row row) {
        AccountTreeDataNode account = row.getAccount();
        return account == null || account.isDebitValueHolder();
    }

    /**
     * The rows of the debit and credit sub blocks of the key in their debit/credit order (rows
     * without an order come last). The same list object is returned on each call and refreshed
     * from the sub blocks.
     */
    private List<Row> ledgerRows(long key) {
        List<Row> rows = ledgerRows.computeIfAbsent(key, k -> new ArrayList<>());
        List<Row> fresh = new ArrayList<>();
        for (long oid : new long[] {debitOID(key), creditOID(key)}) {
            SubBlock block = subBlocks.get(oid);
            if (block != null) {
                fresh.addAll(block.getRows());
            }
        }
        int max = fresh.stream().mapToInt(Row::getDebitCreditOrder).max().orElse(-1);
        for (Row row : fresh) {
            if (row.getDebitCreditOrder() < 0) {
                row.setDebitCreditOrder(++max);
            }
        }
        fresh.sort(Comparator.comparingInt(Row::getDebitCreditOrder));
        rows.clear();
        rows.addAll(fresh);
        return rows;
    }

    /**
     * Takes the ledger list of the key as it is now (rows added, removed or moved there, accounts
     * changed) into the debit and credit sub blocks: each row goes to the side of its account
     * (debit without an account), and the order of the list becomes the debit/credit order.
     */
    private void updateLedger(long key) {
        List<Row> rows = ledgerRows.get(key);
        if (rows == null) {
            ledgerRows(key);
            return;
        }
        SubBlock debit = subBlocks.computeIfAbsent(debitOID(key), oid -> new SubBlock());
        SubBlock credit = subBlocks.computeIfAbsent(creditOID(key), oid -> new SubBlock());
        debit.getRows().removeIf(r -> !containsSame(rows, r));
        credit.getRows().removeIf(r -> !containsSame(rows, r));
        int order = 0;
        for (Row row : rows) {
            SubBlock target = isDebitRow(row) ? debit : credit;
            SubBlock other = target == debit ? credit : debit;
            other.getRows().removeIf(r -> r == row);
            if (!containsSame(target.getRows(), row)) {
                target.addRow(row);
            }
            row.setDebitCreditOrder(order++);
        }
    }

    private static boolean containsSame(List<Row> rows, Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    /** The combined debit/credit rows (sub blocks 1717 and 1818). */
    public List<Row> getCreditDebitRows() {
        return ledgerRows(CREDIT_DEBIT_KEY);
    }

    /** The combined debit/credit row at the index; null when there are none. */
    @Nullable
    public Row getCreditDebitRow(int index) {
        List<Row> rows = ledgerRows.containsKey(CREDIT_DEBIT_KEY) ? ledgerRows.get(CREDIT_DEBIT_KEY) : getCreditDebitRows();
        return rows.isEmpty() ? null : rows.get(index);
    }

    /** The combined auto-complete debit/credit rows (sub blocks -1717 and -1818). */
    public List<Row> getAutoCompleteRowsForLedger() {
        return ledgerRows(AUTO_COMPLETE_KEY);
    }

    /** The combined auto-complete row at the index; null when there are none. */
    @Nullable
    public Row getAutoCompleteRow(int index) {
        List<Row> rows = ledgerRows.containsKey(AUTO_COMPLETE_KEY) ? ledgerRows.get(AUTO_COMPLETE_KEY) : getAutoCompleteRowsForLedger();
        return rows.isEmpty() ? null : rows.get(index);
    }

    /** Takes the combined debit/credit list into the sub blocks (after rows were added, removed or moved). */
    public void updateDebitCreditConfigurations() {
        updateLedger(CREDIT_DEBIT_KEY);
    }

    /**
     * Takes the combined debit/credit list into the sub blocks after the account of the row
     * changed (from originalAccount); both may be null when only rows were added, removed or moved.
     */
    public void updateDebitCreditConfigurations(@Nullable Row row, @Nullable AccountTreeDataNode originalAccount) {
        updateLedger(CREDIT_DEBIT_KEY);
    }

    public void updateDebitCreditAutoCompleteConfigurations() {
        updateLedger(AUTO_COMPLETE_KEY);
    }

    public void updateDebitCreditAutoCompleteConfigurations(@Nullable Row row, @Nullable AccountTreeDataNode originalAccount) {
        updateLedger(AUTO_COMPLETE_KEY);
    }

    /** The row's value in the month column, or cumulated over the months up to it. */
    private static long valueOf(Row row, int column, boolean cumulated) {
        if (!cumulated) {
            BookingValueContainer value = row.getBookingValueContainerAt(column);
            return value == null ? 0 : value.getValue();
        }
        return cumulatedValue(row, column);
    }

    private static long cumulatedValue(Row row, int column) {
        long sum = 0;
        for (int i = 0; i <= column; i++) {
            BookingValueContainer value = row.getBookingValueContainerAt(i);
            if (value != null) {
                sum += value.getValue();
            }
        }
        return sum;
    }

    /** The sum of the row's values in the months up to and including the column. */
    public long getCumulatedValueFor(int column, @NotNull Row row) {
        return cumulatedValue(row, column);
    }

    private List<Row> rowsOf(long positionModelOID) {
        if (positionModelOID == CREDIT_DEBIT_KEY || positionModelOID == AUTO_COMPLETE_KEY) {
            return ledgerRows.containsKey(positionModelOID) ? ledgerRows.get(positionModelOID) : ledgerRows(positionModelOID);
        }
        SubBlock block = subBlocks.get(positionModelOID);
        return block == null ? Collections.emptyList() : block.getRows();
    }

    private long sum(List<Row> rows, int column, boolean cumulated, boolean summingUpNegativeAmounts) {
        long sum = 0;
        for (Row row : rows) {
            long value = valueOf(row, column, cumulated);
            if (summingUpNegativeAmounts || value > 0) {
                sum += value;
            }
        }
        return sum;
    }

    /** The sum of the combined ledger rows of the key (-101 or -102) in the month column. */
    @NotNull
    public FormattedNumber calculateTotalSumCreditDebitForLedger(long key, int column, boolean cumulated, int decimalDigits,
            boolean summingUpNegativeAmounts) {
        return new FormattedNumber(sum(rowsOf(key), column, cumulated, summingUpNegativeAmounts), decimalDigits, false);
    }

    /** The sum of the position model's sub block in the month column (cumulated over the months up to it if asked). */
    @NotNull
    public FormattedNumber calculateTotalSumForPositionModelOID(long positionModelOID, int column, boolean cumulated, int decimalDigits) {
        return new FormattedNumber(sum(rowsOf(positionModelOID), column, cumulated, true), decimalDigits, false);
    }

    /**
     * The amount by which the rows shown for the position model are out of balance in the month
     * column: for the debit block (1717/-1717) debit minus credit, for the credit block
     * (1818/-1818) credit minus debit, for a combined ledger (-101/-102) the sum of its signed
     * rows; 0 for any other sub block.
     */
    public long calculateDebitCreditDifference(long positionModelOID, int column, boolean cumulated, int decimalDigits) {
        if (positionModelOID == CREDIT_DEBIT_KEY || positionModelOID == AUTO_COMPLETE_KEY) {
            return sum(rowsOf(positionModelOID), column, cumulated, true);
        }
        if (Math.abs(positionModelOID) != 1717L && Math.abs(positionModelOID) != 1818L) {
            return 0;
        }
        long sign = positionModelOID < 0 ? -1 : 1;
        long debit = sum(rowsOf(sign * 1717L), column, cumulated, true);
        long credit = sum(rowsOf(sign * 1818L), column, cumulated, true);
        return Math.abs(positionModelOID) == 1717L ? debit - credit : credit - debit;
    }

    /** Whether the rows shown for the position model are out of balance in any month column. */
    public boolean hasDebitCreditDifference(long positionModelOID, boolean cumulated, int decimalDigits, boolean summingUpNegativeAmounts) {
        for (int i = 0; i < bookingMonthContainers.size(); i++) {
            if (calculateDebitCreditDifference(positionModelOID, i, cumulated, decimalDigits) != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
