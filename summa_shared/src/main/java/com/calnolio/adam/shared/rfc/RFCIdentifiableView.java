/*
 * Identity view whose equality also requires equal symbols: the superclass comparison runs first,
 * and the symbols are compared only when it returns true.
 */
package com.calnolio.adam.shared.rfc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.EqualsAndHashCodeUtil;

import org.jetbrains.annotations.Nullable;

/**
 * An {@link IdentifiableView} that also compares its symbol
 */
public class RFCIdentifiableView extends IdentifiableView {

    public RFCIdentifiableView(long objectId, Name name, Symbol symbol) { 
        super(objectId);
        // The cast throws ClassCastException when name is not a NameData.
        setNameData((NameData) name);
        setSymbol(symbol);
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (!super.equals(o)) {
            return false;
        }
        // The cast needs o to be an IdentifiableView; otherwise it throws ClassCastException.
        IdentifiableView other = (IdentifiableView) o;
        return EqualsAndHashCodeUtil.equals(getSymbol(), other.getSymbol());
    }

}
