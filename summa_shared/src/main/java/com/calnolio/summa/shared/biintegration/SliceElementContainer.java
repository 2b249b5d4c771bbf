package com.calnolio.summa.shared.biintegration;

import java.io.Serializable;

/**
 * Object storage for slice elements. Can be inherited by objects storing more
 * custom elements in case creating a simple value getter is not enough.
 *
 * @param <T> Type of element that is going to be stored in this container.
 */
public interface SliceElementContainer<T> extends Serializable{

    public DimensionType getDimensionType();

    public T getValue();

    public void setValue(T value);

    /**
     * IdentifiableSliceElementContainer and PeriodSliceElementContainer report false while their
     * value is null.
     */
    public boolean isValid();

}
