package com.calnolio.sarah.client.communication.framework.servlet;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Lets the user abort the servlet requests made through it: {@link #pleaseAbort()} asks the
 * server to stop the running requests and marks the controller aborted.
 */
public class ServletRequestAbortController extends com.calnolio.lisa.util.interrupt.UserAbortController {

	@Nullable
	private final UIContext uiContext;
	private final Set<String> runningRequests = new LinkedHashSet<>();
	private volatile boolean aborted;

	public ServletRequestAbortController(@Nullable UIContext uiContext) {
		super(true);
		this.uiContext = uiContext;
	}

	@Nullable
	public UIContext getUIContext() {
		return uiContext;
	}

	void requestStarted(String requestID) {
		synchronized (runningRequests) {
			runningRequests.add(requestID);
		}
	}

	void requestFinished(String requestID) {
		synchronized (runningRequests) {
			runningRequests.remove(requestID);
		}
	}

	/** Asks the server to stop every request still running through this controller. */
	@Override
	public void pleaseAbort() {
		super.pleaseAbort();
		aborted = true;
		Set<String> requests;
		synchronized (runningRequests) {
			requests = new LinkedHashSet<>(runningRequests);
		}
		for (String requestID : requests) {
			try {
				ServerConnection.get().abort(requestID);
			} catch (ServerAccessException e) {
				// the request ends on its own; its caller sees the failure
			}
		}
	}

	public boolean isAborted() {
		return aborted;
	}

	/** Throws if the user asked to abort. */
	@Override
	public void checkUserAborted() throws UserAbortedException {
		if (aborted) {
			throw new UserAbortedException();
		}
	}
}
