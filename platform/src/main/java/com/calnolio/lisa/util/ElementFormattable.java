package com.calnolio.lisa.util;

import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;

/**
 * An element that has a name formatted for display, e.g. with its context in brackets.
 */
public interface ElementFormattable {

	@NotNull
	NameData getFormattedName();
}
