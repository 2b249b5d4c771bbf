/*
 * Pairs the start index of a slice with the value arrays loaded for it, so ValueArrayGetter
 * results can be put back at their positions in the full list.
 */
package com.calnolio.summa.database.accountvalue;

import com.calnolio.summa.shared.ValueArray;

class IndexedValueArrays {
    private final int index;
    private final ValueArray[] valueArrays;

    IndexedValueArrays(final int index, final ValueArray[] valueArrays) {
        this.index = index;
        this.valueArrays = valueArrays;
    }

    public int getIndex() {
        return this.index;
    }

    public ValueArray[] getValueArray() {
        return this.valueArrays;
    }
}
