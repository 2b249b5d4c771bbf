package com.calnolio.lisa.widgets.layout;

import org.jetbrains.annotations.NotNull;

/**
 * A component whose first line does not lie where that of a plain label or field would; it tells where it lies.
 */
public interface IndividualFirstLineOwner {

	@NotNull
	FirstLineSize getFirstLineSize();
}
