/*
 * Contract for a row that takes entries one at a time and reports its type.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent;

public interface DefaultBusinessEventRowCapable {

    void add(DefaultBusinessEventEntryCapable defaultBusinessEventEntry);

    RowType getRowType();

    enum RowType {
        WITH_VALUES, WITHOUT_VALUES;
    }
}
