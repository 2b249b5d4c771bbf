package com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger;

/** The kinds of ledger a ledger field offers. */
public enum LedgerBaseConstraintElement {
	GeneralLedger, SubLedger, StatisticLedger
}
