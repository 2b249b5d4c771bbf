/*
 * Cell formula that shows and edits a formula variable's name and refuses blank names.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

import ln.base_util.Util;

final class VariableNameCellFormula extends VariableCellFormula {

    VariableNameCellFormula(FormulaCalculationDelegateContainer.MyVariable myVariable, DPSectionModel dpSectionModel) {
        super(myVariable, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        return this.getMyVariable().getVariableName();
    }

    /**
     * Returns false for an unchanged name and for null, empty or whitespace-only input; for
     * example, "  " trims to length 0 and leaves the name as it was. Any other string is stored
     * untrimmed and true is returned.
     */
    public boolean setValue(Cell cell, Object o) {
        if (Util.equals(this.getMyVariable().getVariableName(), o)) {
            return false;
        } else {
            String s = (o == null) ? "" : (String) o;
            if (s.trim().length() == 0) {
                return false;
            } else {
                this.getMyVariable().setVariableName(s);
                return true;
            }
        }
    }
}
