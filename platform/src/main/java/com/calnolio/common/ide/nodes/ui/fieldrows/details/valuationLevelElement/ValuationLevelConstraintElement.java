package com.calnolio.common.ide.nodes.ui.fieldrows.details.valuationLevelElement;

/** Which part of the valuation level tree a field offers. */
public enum ValuationLevelConstraintElement {
	Workspace, ValuationLevelGoup, ValuationLevel
}
