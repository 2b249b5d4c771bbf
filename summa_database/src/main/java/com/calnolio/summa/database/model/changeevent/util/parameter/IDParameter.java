package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * ID parameter associated with the ID of an object.
 */
public final class IDParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("ID");
    }

    @Override
    public Object getColumnKey() {
        return "idParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return parameterId;
    }

    @Override
    public boolean isObjectIDValue() {
        return false;
    }

    /**
     * The ID is an int, unlike the long object IDs of the other parameters here, and
     * isObjectIDValue reports false for it.
     */
    @Override
    protected String getPersistentValue() {
        return Integer.toString(parameterId);
    }

    /**
     * the ID associated with the object identified through this parameter
     */
    private final int parameterId;

    /**
     * @param parameterId the ID of the object to be identified by this parameter
     */
    public IDParameter(final int parameterId) {
        super(5005);
        this.parameterId = parameterId;
    }

    /**
     * A stored value outside int range, e.g. "3000000000", makes Integer.parseInt throw
     * NumberFormatException.
     */
    public IDParameter(String value) {
        super(5005);
        this.parameterId = Integer.parseInt(value);
    }
}
