package com.calnolio.lisa.locale.rql;

public enum NegativeNumberFormat {
	NEGATIVE_NUMBER_FORMAT_RESOURCE
}
