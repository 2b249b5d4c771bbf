/*
 * Records a PhaseState in a change event, displaying its getText and persisting its name().
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.adam.shared.employee.PhaseState;
import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class PhaseStateParameter extends ChangeEventParameter {

    private PhaseState phaseState;

    public PhaseStateParameter(PhaseState phaseState) {
        super(5036);
        this.phaseState = phaseState;
    }

    public PhaseStateParameter(String value) {
        super(5036);
        // Restores the state from the name() written by getPersistentValue; an unknown name makes
        // valueOf throw IllegalArgumentException.
        this.phaseState = PhaseState.valueOf(value);
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Status");
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    public Object getColumnKey() {
        return "PhaseStateKey";
    }

    @Override
    public Object getValue() {
        // The first constructor accepts a null phaseState, but then this method and
        // getPersistentValue throw NullPointerException.
        return phaseState.getText();
    }

    @Override
    protected String getPersistentValue() {
        return phaseState.name();
    }
}
