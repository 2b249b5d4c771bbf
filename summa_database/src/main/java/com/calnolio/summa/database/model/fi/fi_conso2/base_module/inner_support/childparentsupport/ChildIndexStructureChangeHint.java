package com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;

/**
 * Hint containing information about the index of the child element that is being added to or removed from the parent.
 */
public class ChildIndexStructureChangeHint implements OptionalStructureChangeHint {

    /**
     * Sentinel meaning append after the last child rather than at a position.
     */
    public static final int INSERT_AS_LAST = -1;

    private final int index;

    /**
     * Either a child position or INSERT_AS_LAST.
     */
    public ChildIndexStructureChangeHint(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

}
