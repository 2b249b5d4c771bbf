package com.calnolio.common.ide.nodes.ui.fieldrows.details.valuationLevelElement;

public class ValuationLevelConstraintElement {
}
