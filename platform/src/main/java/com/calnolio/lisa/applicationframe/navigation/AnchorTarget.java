package com.calnolio.lisa.applicationframe.navigation;

import org.jetbrains.annotations.NotNull;

/** A view that can show the place a link's anchor ("#name") names. */
public interface AnchorTarget {

	void navigateToAnchor(@NotNull String anchor);
}
