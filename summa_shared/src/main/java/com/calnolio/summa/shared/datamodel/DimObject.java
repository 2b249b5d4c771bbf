package com.calnolio.summa.shared.datamodel;

import com.calnolio.summa.shared.SummaKeys;

import java.io.Serializable;

import ln.base_data.Translatable;

/**
 * An object that can be used for dimensional filtering.
 * Every ID of a dimension is mapped to a DimObject, which provides
 * further properties of this dimensions.
 */
public interface DimObject extends Translatable, Comparable, Serializable {
    /**
     * Key under which DimObjects stores this object; DimObjects.add ignores objects returning
     * null.
     */
    SummaKeys.Constants.Dimension getDimension();
}
