/*
 * Holds, without setters, a value holder together with an optional individual name and a flag
 * saying whether it is exported; WorkspaceElementContainer creates these as leaves and passes null
 * when no name applies.
 */
package com.calnolio.summa.database.model.report.lntdExport.lntdvaluesgenerator;

import com.calnolio.summa.database.model.financial.ValueHolder;

public final class ValueHolderContainer {
    private ValueHolder valueHolder;
    private String individualName;
    private boolean export;

    public ValueHolderContainer(ValueHolder valueHolder, String individualName, boolean export) {
        this.valueHolder = valueHolder;
        this.individualName = individualName;
        this.export = export;
    }

    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    public String getIndividualName() {
        return individualName;
    }

    public boolean isExport() {
        return export;
    }
}
