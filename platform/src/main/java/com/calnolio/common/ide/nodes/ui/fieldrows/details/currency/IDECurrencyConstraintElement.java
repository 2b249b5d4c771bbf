package com.calnolio.common.ide.nodes.ui.fieldrows.details.currency;

public class IDECurrencyConstraintElement {
}
