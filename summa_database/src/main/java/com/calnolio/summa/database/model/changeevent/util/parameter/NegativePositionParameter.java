/*
 * Records the negative-side position of a configuration in a change event by the Position's object
 * ID. getValue returns the boxed long, and isObjectIDValue reports true. getPersistentValue writes
 * the ID in decimal, and the String constructor parses it back with Long.parseLong.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.position.Position;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies a negative side position from a negative position or class configuration.
 */
public final class NegativePositionParameter extends ChangeEventParameter {
    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Aktiv-Seite");
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "negativePositionParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return negativePositionId;
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(negativePositionId);
    }

    private final long negativePositionId;

    public NegativePositionParameter(Position negativePosition) {
        super(5019);
        negativePositionId = negativePosition.getObjectID();
    }

    public NegativePositionParameter(final String persistentValue) {
        super(5019);
        // For example, "42" restores ID 42, while text beyond the long range or containing a
        // fraction throws NumberFormatException.
        negativePositionId = Long.parseLong(persistentValue);
    }
}
