package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.financial.FinancialPosition;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Parameter that identifies the negative parent of a position/financial position/element.
 */
public final class NegativeParentParameter extends ChangeEventParameter {
    @Override
    public Object getValue() {
        return negativeParentId;
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Negatives Elternelement");
    }

    /**
     * The value is the parent's object ID, not display text.
     */
    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "negativeParentParameterColumnKey";
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(negativeParentId);
    }

    /**
     * the ID of the negative parent identified through this parameter
     */
    private final long negativeParentId;

    /**
     * @param negativeParent the negative parent to be identified through this parameter.
     */
    public NegativeParentParameter(FinancialPosition negativeParent) {
        super(5008);
        // Only the ID is kept, so later changes to the position object do not alter this
        // parameter. A null parent throws NullPointerException.
        negativeParentId = negativeParent.getObjectID();
    }

    public NegativeParentParameter(final String persistentValue) {
        super(5008);
        // Inverse of getPersistentValue: Long.toString(5) writes "5" and Long.parseLong reads it
        // back as 5.
        this.negativeParentId = Long.parseLong(persistentValue);
    }
}
