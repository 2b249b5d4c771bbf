/*
 * Base for state tree nodes built from an identifiable view and a state type, both passed
 * unchanged to the superclass.
 */
package com.calnolio.summa.shared.container.state;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.state.IdentifiableStateTreeDataNode;
import com.calnolio.sarah.shared.state.StateTypeInterface;

public abstract class AbstractIdentifiableStateTreeDataNode extends IdentifiableStateTreeDataNode {

    protected AbstractIdentifiableStateTreeDataNode(IdentifiableView identifiableView, StateTypeInterface stateType) {
        super(identifiableView, stateType);
    }

    @Override
    public String getDPSectionClassName() {
        // Every subclass inherits this fixed class name unless it overrides it; since it is a
        // plain string, renaming that class does not update it.
        return "com.calnolio.summa.client.sections.state.StateDPSection";
    }

}
