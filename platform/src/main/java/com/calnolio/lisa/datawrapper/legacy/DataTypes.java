package com.calnolio.lisa.datawrapper.legacy;

public enum DataTypes {
	BOOLEAN, DATE, DOUBLE, INT, LONG, TIME, VARCHAR_UNLIMITED
}
