package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.widgets.table.LNTableCellType;

/**
 * Special editor for value cells.
 */
public class ValueEditor implements Editor {
    private boolean percentage;

    /**
     * Creates an instance using the parameter as percentage flag.
     *
     * @param percentage the percentage flag
     */
    public ValueEditor(boolean percentage) {
        this.percentage = percentage;
    }

    /**
     * Returns whether the instance uses percentage display or not.
     *
     * @return whether the instance uses percentage display or not
     */
    public boolean isPercentage() {
        return percentage;
    }

    /** {@inheritDoc} */
    @Override
    public LNTableCellType getCellType() {
        // A new cell type is created per call, named VALUE_PERCENTAGE or VALUE.
        return percentage ? new LNTableCellType("VALUE_PERCENTAGE") : new LNTableCellType("VALUE");
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses instanceof, so a subclass with the same flag compares equal.
        if (!(o instanceof ValueEditor)) return false;

        ValueEditor that = (ValueEditor) o;

        if (percentage != that.percentage) return false;

        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        // Matches equals, which looks only at the percentage flag.
        return percentage ? 1 : 0;
    }
}
