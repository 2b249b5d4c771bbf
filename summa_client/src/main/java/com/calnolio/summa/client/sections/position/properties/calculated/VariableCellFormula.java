/*
 * Base class for the cell formulas that edit one formula variable: it holds the variable and the
 * section model and lets subclasses fire a container change.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

abstract class VariableCellFormula implements CellFormula {

	private final FormulaCalculationDelegateContainer.MyVariable myVariable;

	private final DPSectionModel dpSectionModel;

	/**
	 * Both arguments are required, and null for either throws NullPointerException at
	 * construction, so subclasses can dereference them without checks.
	 */
	protected VariableCellFormula(FormulaCalculationDelegateContainer.MyVariable myVariable, DPSectionModel dpSectionModel) {
		if (myVariable == null)
			throw new NullPointerException("snh: myVariable == null");
		if (dpSectionModel == null)
			throw new NullPointerException("snh: dpSectionModel == null");
		this.myVariable = myVariable;
		this.dpSectionModel = dpSectionModel;
	}

	protected FormulaCalculationDelegateContainer.MyVariable getMyVariable() {
		return myVariable;
	}

	/**
	 * Fires KEY_calculationDelegate, the same key the section tabs fire when they change the
	 * calculation container.
	 */
	protected void fireContainerChanged() {
		dpSectionModel.firePropertyChange("KEY_calculationDelegate");
	}
}
