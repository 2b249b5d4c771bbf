/*
 * Holds two immutable column widths for a financial section: one for the leading column and one
 * for the value columns. An instance comes from fixed defaults or from a two-element list like the
 * one toPersistent returns, so a list written by toPersistent can be passed back to rebuild an
 * equal object. The set methods never change the instance; each returns a new one with one width
 * replaced, so callers must keep the returned object.
 */
package com.calnolio.summa.client.viewconfig;

import java.util.ArrayList;
import java.util.List;

public final class FinancialSectionColumnWidths {
    private final int firstColumnWidth;
    private final int valueColumnWidth;


    /**
     * The list is raw and checked by hand. Null, any size other than 2, or a non-Integer element
     * at either index throws IllegalArgumentException, so [250, 80] is accepted while [250, 80L]
     * or [250] is rejected.
     */
    public FinancialSectionColumnWidths(List values) {
        if (values == null || values.size() != 2 || !(values.get(0) instanceof Integer) ||
                    !(values.get(1) instanceof Integer)) {
            throw new IllegalArgumentException(
                    "Could not create FinancialSectionColumnWidths, illegal parameter: " + values);
        }
        this.firstColumnWidth = (Integer) values.get(0);
        this.valueColumnWidth = (Integer) values.get(1);
    }
    public FinancialSectionColumnWidths() {
        // Set the default widths for columns
        this.firstColumnWidth = 250;
        this.valueColumnWidth = 80;
    }

    private FinancialSectionColumnWidths(int firstColumnWidth, int valueColumnWidth) {
        this.firstColumnWidth = firstColumnWidth;
        this.valueColumnWidth = valueColumnWidth;
    }


    public int getFinancialFirstColumnWidth(){
        return firstColumnWidth;
    }


    /**
     * Returns a copy: widths (250, 80) with setFinancialFirstColumnWidth(300) yield a new (300,
     * 80), and the original keeps 250.
     */
    public FinancialSectionColumnWidths setFinancialFirstColumnWidth(int financialFirstColumnWidth) {
        return new FinancialSectionColumnWidths(financialFirstColumnWidth, this.valueColumnWidth);
    }

    public int getFinancialValueColumnWidth() {
        return valueColumnWidth;
    }

    public FinancialSectionColumnWidths setFinancialValueColumnWidth(int financialValueColumnWidth) {
        return new FinancialSectionColumnWidths(this.firstColumnWidth, financialValueColumnWidth);
    }


    /**
     * Index 0 is the first column and index 1 the value column, the same order the list
     * constructor reads back.
     */
    public List<Integer> toPersistent() {
        List<Integer> persistent = new ArrayList<Integer>();
        persistent.add(firstColumnWidth);
        persistent.add(valueColumnWidth);
        return persistent;
    }

    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FinancialSectionColumnWidths that = (FinancialSectionColumnWidths) o;

        if (firstColumnWidth != that.firstColumnWidth) return false;
        if (valueColumnWidth != that.valueColumnWidth) return false;

        return true;
    }

    @Override
	public int hashCode() {
        // Combines both widths with multiplier 31, matching equals, which compares exactly these
        // two fields; the defaults give 250 * 31 + 80 = 7830.
        int result = firstColumnWidth;
        result = 31 * result + valueColumnWidth;
        return result;
    }
}
