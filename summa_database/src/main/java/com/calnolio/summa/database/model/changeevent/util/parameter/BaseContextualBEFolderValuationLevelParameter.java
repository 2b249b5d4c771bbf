/*
 * Records a valuation level in a change event by its object ID only, not by the entity itself. One
 * constructor takes the ValuationLevel and reads its ID. The other parses the decimal string that
 * getPersistentValue writes. Both pass the same 5034 to the superclass.
 */
package com.calnolio.summa.database.model.changeevent.util.parameter;

import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class BaseContextualBEFolderValuationLevelParameter extends ChangeEventParameter {
    private final long valuationLevelId;

    public BaseContextualBEFolderValuationLevelParameter(ValuationLevel valuationLevel) {
        super(5034);
        // Only the ID is kept, and a null valuationLevel fails here with a NullPointerException.
        valuationLevelId = valuationLevel.getObjectID();
    }

    public BaseContextualBEFolderValuationLevelParameter(String value) {
        super(5034);
        // Long.parseLong throws NumberFormatException on non-numeric or out-of-range text such as
        // "abc".
        valuationLevelId = Long.parseLong(value);
    }

    @NotNull
    @Override
    public Data getColumnHeader() {
        return UIText.DE("Bewertungsebenen mit vorbereitenden Buchungen");
    }

    @Override
    public boolean isObjectIDValue() {
        return true;
    }

    @Override
    public Object getColumnKey() {
        return "baseContextualBEFolderValuationLevelParameterColumnKey";
    }

    @Override
    public Object getValue() {
        return valuationLevelId;
    }

    @Override
    protected String getPersistentValue() {
        return Long.toString(valuationLevelId);
    }
}
