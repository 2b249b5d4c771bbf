/*
 * Records a Phase in a change event. The display value is the phase's getText, while the persisted
 * form is name(). The String constructor turns that name back into the constant with
 * Phase.valueOf.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.adam.shared.employee.Phase;
import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class PhaseParameter extends ChangeEventParameter {

    private Phase phase;

    public PhaseParameter(Phase phase) {
        super(5035);
        this.phase = phase;
    }

    public PhaseParameter(String value) {
        super(5035);
        this.phase = Phase.valueOf(value);
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Phase");
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    public Object getColumnKey() {
        return "PhaseKey";
    }

    @Override
    public Object getValue() {
        // Display text is not used when restoring, so changing it does not affect values already
        // stored.
        return phase.getText();
    }

    @Override
    protected String getPersistentValue() {
        return phase.name();
    }
}
