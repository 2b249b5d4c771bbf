/*
 * Cell formula that shows and edits a formula variable's year-to-date value as an
 * IdentifiableView.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

import ln.base_util.Util;

final class YearToDateValueCellFormula extends VariableCellFormula {

    YearToDateValueCellFormula(FormulaCalculationDelegateContainer.MyVariable myVariable, DPSectionModel dpSectionModel) {
        super(myVariable, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        return this.getMyVariable().getYearToDateValue();
    }

    /**
     * Null is refused with false, so this cell cannot clear the value. An unchanged value also
     * returns false, and anything else is cast to IdentifiableView, stored, and reported with
     * true.
     */
    public boolean setValue(Cell cell, Object o) {
        if (o == null) {
            return false;
        } else {
            IdentifiableView i = (IdentifiableView) o;
            if (Util.equals(this.getMyVariable().getYearToDateValue(), i)) {
                return false;
            } else {
                this.getMyVariable().setYearToDateValue(i);
                return true;
            }
        }
    }
}
