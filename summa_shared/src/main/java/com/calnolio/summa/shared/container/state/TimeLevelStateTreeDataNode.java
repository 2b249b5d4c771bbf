/*
 * State tree node for an identifiable view whose type label is the German text for a planning data
 * level; everything else comes from the shared base class.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.state.StateTypeInterface;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class TimeLevelStateTreeDataNode extends AbstractIdentifiableStateTreeDataNode {

    public TimeLevelStateTreeDataNode(IdentifiableView identifiableView, StateTypeInterface stateType) {
        super(identifiableView, stateType);
    }

    @NotNull
    @Override
    public Data getTypeName() {
        return UIText.DE("Plan-Datenebene:");
    }


}
