/*
 * Keeps an ordered list of Rows and passes each bulk change (decimal digits, column remapping or
 * removal, account or profit center replacement, transaction type clearing) to every row in list
 * order. The copy constructor builds a copy of every row, so changes made through one block do not
 * reach the other.
 */
package com.calnolio.summa.shared.container.businessevent.defaultbusinessevent;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ProfitCenterTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SubBlock implements Serializable {
    private List<Row> rows = new ArrayList<>();

    public SubBlock(SubBlock originalSubBlock) {
        for (Row originalRow : originalSubBlock.rows) {
            rows.add(new Row(originalRow));
        }
    }

    public SubBlock() {
    }

    public void clear() {
        rows.clear();
    }

    public void addRow(Row row) {
        rows.add(row);
    }

    public void addRowAt(int rowIndex, Row row) {
        rows.add(rowIndex, row);
    }

    /**
     * On an empty block any index, even a negative one, returns null; on a non-empty block an
     * index outside 0..size-1 throws IllegalArgumentException.
     */
    public Row getRowAt(int i) {
        if (rows.isEmpty()) {
            return null;
        }

        if (i >= rows.size() || i < 0) {
            throw new IllegalArgumentException("wrong index " + i);
        }

        return rows.get(i);
    }

    /**
     * Returns the live list itself, so adding or removing through it changes this block.
     */
    public List<Row> getRows() {
        return rows;
    }

    /**
     * The wrapper passes hasNext and next through but turns remove into an
     * UnsupportedOperationException, so rows cannot be deleted while iterating; removeRow is the
     * way to delete them.
     */
    public Iterator<Row> getRowIterator() {
        Iterator<Row> myRowIterator = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return myRowIterator.hasNext();
            }

            @Override
            public Row next() {
                return myRowIterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException("snh - not implemented yet: remove");
            }
        };
    }

    public void decimalDigitsChanged(Set<AccountTreeDataNode> accounts, int oldDecimalDigits, int newDecimalDigits) {
        for (Row row : rows) {
            row.decimalDigitsChanged(accounts, oldDecimalDigits, newDecimalDigits);
        }

    }

    /**
     * List.remove uses Row.equals, so this deletes the first row with equal content, which may not
     * be the same instance, and does nothing if none matches.
     */
    public void removeRow(Row rowToRemove) {
        rows.remove(rowToRemove);
    }

    public void adjustColumnIndexes(Map<Integer, Integer> columnMapping, int firstFreeColumnIndex) {
        for (Row row : rows) {
            row.adjustColumnIndexes(columnMapping, firstFreeColumnIndex);
        }
    }

    /**
     * Rows are compared in order, so two blocks with the same rows in a different order are
     * unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SubBlock subBlock = (SubBlock) o;

        return rows != null ? rows.equals(subBlock.rows) : subBlock.rows == null;
    }

    @Override
    public int hashCode() {
        return rows != null ? rows.hashCode() : 0;
    }

    void removeColumns(List<Integer> columnsToRemove) {
        for (Row row : rows) {
            row.removeColumns(columnsToRemove);
        }
    }

    void replaceAccount(Set<AccountTreeDataNode> accounts, AccountTreeDataNode replacingAccount) {
        for (Row row : rows) {
            row.replaceAccount(accounts, replacingAccount);
        }
    }

    void replaceProfitCenter(Set<ProfitCenterTreeDataNode> profitCenters, ProfitCenterTreeDataNode replacingProfitCenter) {
        for (Row row : rows) {
            row.replaceProfitCenter(profitCenters, replacingProfitCenter);
        }
    }

    void clearTransactionTypeForAccounts(Set<AccountTreeDataNode> accounts) {
        for (Row row : rows) {
            row.clearTransactionTypeForAccounts(accounts);
        }
    }

    /**
     * Counts rows directly on the list; unlike getRowAt, it does no special handling of an empty
     * block.
     */
    int rowCount() {
        return rows.size();
    }
}
