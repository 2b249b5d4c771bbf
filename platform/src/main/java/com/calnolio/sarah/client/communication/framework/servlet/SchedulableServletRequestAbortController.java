package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.Nullable;

/**
 * An abort controller whose requests the server may also run as a delayed execution.
 */
public class SchedulableServletRequestAbortController extends ServletRequestAbortController {

	/** Whether the user chose to have the requests planned; null while nobody was asked. */
	@Nullable
	private volatile Boolean planned;

	public SchedulableServletRequestAbortController(@Nullable UIContext uiContext) {
		super(uiContext);
	}

	public void setPlanned(boolean planned) {
		this.planned = planned;
	}

	/**
	 * Whether the server may plan the requests for its delayed execution job rather than run them now: only where the
	 * user chose to plan them (the model's delayed execution settings decide then); unasked, they run now.
	 */
	public boolean isPlanningAllowed() {
		return Boolean.TRUE.equals(planned);
	}
}
