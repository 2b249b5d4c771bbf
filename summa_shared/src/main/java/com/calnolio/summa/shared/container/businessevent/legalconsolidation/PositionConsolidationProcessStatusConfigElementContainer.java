/*
 * Status-check element whose subject is a single position, set at construction or later.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class PositionConsolidationProcessStatusConfigElementContainer extends ConsolidationProcessStatusConfigElementContainer {

    private IdentifiableView position;


    /**
     * Default element: the NIL name, the ZERO_BALANCE_CHECK type and no position, so getPosition
     * returns null until one is set.
     */
    public static PositionConsolidationProcessStatusConfigElementContainer getDefaultContainer() {
        return new PositionConsolidationProcessStatusConfigElementContainer( (NameData) Name.NIL,
                ConsolidationProcessStatusConfigElementContainer.ZERO_BALANCE_CHECK, null );
    }


    public PositionConsolidationProcessStatusConfigElementContainer( NameData _name, byte _checkType,
            IdentifiableView _position ) {
        super( _name, _checkType );

        position = _position;
    }

    public IdentifiableView getPosition() {
        return position;
    }

    public void setPosition( IdentifiableView _position ) {
        position = _position;
    }

}
