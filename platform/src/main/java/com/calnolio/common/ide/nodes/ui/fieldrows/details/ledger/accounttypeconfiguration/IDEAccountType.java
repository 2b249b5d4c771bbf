package com.calnolio.common.ide.nodes.ui.fieldrows.details.ledger.accounttypeconfiguration;

public class IDEAccountType {
}
