/*
 * Names the two value types a filter range can hold. Each carries a German UI label that toString
 * renders through the display formatting context.
 */
package com.calnolio.summa.shared.etl.fsa.transformation;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public enum DataType {
    NUMERIC(UIText.DE("numerisch")),
    ALPHANUMERIC(UIText.DE("alphanumerisch"));
    
    private UIText description;

    private DataType(@NotNull UIText description) {
        this.description = description;
    }

    @Override
    public String toString(){
        return DisplayDataFormatContextManager.toDisplayString(description);
    }

}
