/*
 * Cell formula that shows and edits a formula variable's type owner, writing changes directly into
 * the variable.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.positionelement.TypeOwnerTreeDataNode;

import ln.base_util.Util;

final class TypeOwnerCellFormula extends VariableCellFormula {

    TypeOwnerCellFormula(FormulaCalculationDelegateContainer.MyVariable myVariable, DPSectionModel dpSectionModel) {
        super(myVariable, dpSectionModel);
    }

    @Override
    public Object getValue(Cell cell) {
        return this.getMyVariable().getTypeOwner();
    }

    /**
     * Returns false and fires nothing when the value is unchanged. Otherwise it casts the value to
     * TypeOwnerTreeDataNode, stores it, fires KEY_calculationDelegate through fireContainerChanged
     * and returns true.
     */
    public boolean setValue(Cell cell, Object o) {
        if (Util.equals(this.getMyVariable().getTypeOwner(), o)) {
            return false;
        } else {
            this.getMyVariable().setTypeOwner((TypeOwnerTreeDataNode) o);
            this.fireContainerChanged();
            return true;
        }
    }
}
