/*
 * Records the positive-side Position of a configuration in a change event as its object ID. It is
 * laid out like the negative-side position parameter: the ID is returned boxed as the value and
 * persisted as decimal text.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.position.Position;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the positive position of a position or class configuration.
 */
public final class PositivePositionParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Passiv-Seite");
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "positivePositionParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return positivePositionId;
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(positivePositionId);
    }

    private final long positivePositionId;

    public PositivePositionParameter(Position positivePosition) {
        super(5018);
        this.positivePositionId = positivePosition.getObjectID();
    }

    public PositivePositionParameter(String value) {
        super(5018);
        // Parses what getPersistentValue writes; for example, "-1" yields -1, and empty or
        // non-numeric text throws NumberFormatException.
        this.positivePositionId = Long.parseLong(value);
    }
}
