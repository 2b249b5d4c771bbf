package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.Nullable;

/**
 * An abort controller whose requests the server may also run as a delayed execution.
 */
public class SchedulableServletRequestAbortController extends ServletRequestAbortController {

	public SchedulableServletRequestAbortController(@Nullable UIContext uiContext) {
		super(uiContext);
	}
}
