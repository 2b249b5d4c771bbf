/*
 * Cell formula that shows a formula variable's value-get code wrapped in a ValueGetTypeItem and
 * writes a chosen item's code back to the variable.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

final class ValueGetTypeCellFormula extends VariableCellFormula {

    ValueGetTypeCellFormula(FormulaCalculationDelegateContainer.MyVariable myVariable, DPSectionModel dpSectionModel) {
        super(myVariable, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        // A new item is made on each call; ValueGetTypeItem compares by code, so it still matches
        // an equal item held elsewhere.
        return new ValueGetTypeItem(this.getMyVariable().getValueGetType());
    }

    public boolean setValue(Cell cell, Object o) {
        ValueGetTypeItem item = (ValueGetTypeItem) o;
        // A null item maps to code -1; for example, clearing the cell when the variable already
        // holds -1 returns false and changes nothing.
        byte type = (item == null) ? -1 : item.getValueGetType();
        if (type == this.getMyVariable().getValueGetType()) {
            return false;
        } else {
            this.getMyVariable().setValueGetType(type);
            return true;
        }
    }
}
