package com.calnolio.lisa.datawrapper.data;

import org.jetbrains.annotations.NotNull;

/**
 * The standard column types of exchanged data.
 */
public enum DataTypes implements DataType {
	BOOLEAN,
	INT,
	LONG,
	DOUBLE,
	DATE,
	TIME,
	/** Text of any length. */
	VARCHAR_UNLIMITED;

	@NotNull
	@Override
	public String getName() {
		return name();
	}

	@Override
	public String toString() {
		return name();
	}
}
