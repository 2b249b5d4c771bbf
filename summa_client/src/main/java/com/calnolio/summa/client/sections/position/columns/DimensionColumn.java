package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.shared.datamodel.DimObjects;

/**
 * Marks a column as standing for a certain combination of dimensions.
 */
public interface DimensionColumn {

    /**
     * Retrieves the dimension objects represented by this column.
     */
    DimObjects getColumnDimensions();

}
