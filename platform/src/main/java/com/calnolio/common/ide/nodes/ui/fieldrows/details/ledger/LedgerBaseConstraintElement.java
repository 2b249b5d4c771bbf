package com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger;

public class LedgerBaseConstraintElement {
}
