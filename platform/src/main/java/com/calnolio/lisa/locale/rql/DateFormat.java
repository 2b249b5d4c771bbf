package com.calnolio.lisa.locale.rql;

public enum DateFormat {
	DATE_FORMAT_RESOURCE
}
