/*
 * Records an RFCState in a change event, displaying the state object and persisting its numeric id
 * as text.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the state of a rfc
 */
public final class RFCStateParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Status");
    }

    @Override
    public Object getColumnKey() {
        return "RFCStateKey";
    }

    @Override
    public Object getValue() {
        return state;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    @Override
    protected String getPersistentValue() {
        return String.valueOf(state.getId());
    }

    private final RFCState state;

    public RFCStateParameter(RFCState state) {
        super(5037);
        this.state = state;
    }

    public RFCStateParameter(String value) {
        super(5037);
        // The variable is assigned in either the try or the catch, so the final field below is set
        // exactly once.
        RFCState tempState;

        try {
            // getPersistentValue writes String.valueOf(getId()), so a stored value such as "3" is
            // resolved by id here.
            tempState = RFCState.get(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            // not a numeric id: look the state up by its string form
            tempState = RFCState.get(value);
        }

        this.state = tempState;
    }
}
