package com.calnolio.common.ide.nodes.ui.fieldrows.details.consolidationAreaElement;

public class ConsolidationAreaConstraintElement {
}
