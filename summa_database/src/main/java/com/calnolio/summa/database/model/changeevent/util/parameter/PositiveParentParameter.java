/*
 * Records the positive parent FinancialPosition of an element in a change event by its object ID.
 * Both constructors fill the same long field: one reads getObjectID from the parent, the other
 * parses the decimal string written by getPersistentValue. isObjectIDValue returns true, marking
 * getValue's result as an ID.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the positive parent of a position/financial position/element.
 */
public final class PositiveParentParameter extends ChangeEventParameter {
    @Override
    public Object getValue() {
        return positiveParentId;
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Positives Elternelement");
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "positiveParentParameterColumnKey";
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(positiveParentId);
    }

    private final long positiveParentId;

    /**
     * @param positiveParent the positive parent of the position/financial position/element
     */
    public PositiveParentParameter(FinancialPosition positiveParent) {
        super(5010);
        // The parent must be non-null, because it is dereferenced here; it is not kept afterwards.
        this.positiveParentId = positiveParent.getObjectID();
    }

    public PositiveParentParameter(String value) {
        super(5010);
        this.positiveParentId = Long.parseLong(value);
    }
}
