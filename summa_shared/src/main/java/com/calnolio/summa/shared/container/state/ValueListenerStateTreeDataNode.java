/*
 * State tree node for an identifiable view labelled in German as a dependent business event;
 * construction and the detail section come unchanged from the shared base class.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class ValueListenerStateTreeDataNode extends AbstractIdentifiableStateTreeDataNode {

    public ValueListenerStateTreeDataNode(IdentifiableView identifiableView, StateTypeInterface stateType) {
        super(identifiableView, stateType);
    }

    @NotNull
    @Override
    public Data getTypeName() {
        return UIText.DE("Abhängiger Geschäftsvorfall:");
    }

}
