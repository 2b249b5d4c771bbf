package com.calnolio.ui_scaling.api;

import com.calnolio.ui_scaling.dto.UIScaleContext;

import org.jetbrains.annotations.NotNull;

/**
 * A component (or border, or other part of the interface) that adapts to the scale the interface is drawn in. Containers
 * pass a change on to the aware components inside them.
 */
public interface UIScaleContextAware {

	/** The interface is drawn in the given scale from now on. */
	void uiScaleContextChanged(@NotNull UIScaleContext context);
}
