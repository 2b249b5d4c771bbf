package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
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

    @Override
    public String toString() {
        return String.valueOf(name);
    }
}
