/*
 * Creates multi-state check boxes that start UNCHECKED, with states and renderer taken from
 * CheckboxStateHelper; the private constructor prevents instances.
 */
package com.calnolio.summa.client.sections.audittrail.dpsectiontabs;

import com.calnolio.lisa.widgets.util.LNMultiCheckBox;
import com.calnolio.summa.shared.container.businessevent.audittrail.CheckboxState;

class UncheckedCheckBoxFactory {

    private UncheckedCheckBoxFactory(){}

    static LNMultiCheckBox createUncheckedCheckBox() {
        return new LNMultiCheckBox(CheckboxStateHelper.getStates(), CheckboxState.UNCHECKED, CheckboxStateHelper.getRenderer());
    }
}
