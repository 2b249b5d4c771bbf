package com.calnolio.lisa.locale.rql;

public enum NumberFormat {
	NUMBER_FORMAT_RESOURCE
}
