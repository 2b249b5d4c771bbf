package com.calnolio.lisa.datawrapper.data;

import org.jetbrains.annotations.NotNull;

/**
 * The type of a column of exchanged data; its string form is the name it is announced with.
 */
public interface DataType {

	@NotNull
	String getName();
}
