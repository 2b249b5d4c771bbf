/*
 * Narrows HierarchyElement's child list to a read-only observable list of OLAPElement subtypes.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.binding.collection.list.R_ObservableList;

import ln.modeling.cube.HierarchyElement;

public interface OLAPElement extends HierarchyElement{
    @Override
    public R_ObservableList<? extends OLAPElement> propChildren();
}
