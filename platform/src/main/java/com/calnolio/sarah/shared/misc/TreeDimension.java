package com.calnolio.sarah.shared.misc;

public enum TreeDimension {
	ACCOUNTING_AREA, FINANCIAL_AREA, GROUP, TIME_LEVEL
}
