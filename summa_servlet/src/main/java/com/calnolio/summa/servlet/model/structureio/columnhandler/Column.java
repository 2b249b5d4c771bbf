/*
 * Holds a column's name and whether the column is required.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

/**
 * Represents a column.
 */
public class Column {

    private final String name;
    private final boolean necessary;

    public Column(String name, boolean necessary) {
        this.name = name;
        this.necessary = necessary;
    }

    public String getName() {
        return name;
    }

    public boolean isNecessary() {
        return necessary;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Column column = (Column) o;

        // Equality ignores the necessary flag, so two columns with the same name but different
        // flags are equal, and a null name equals only another null name.
        return !(name != null ? !name.equals(column.name) : column.name != null);

    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }

}
