package com.calnolio.sarah.server.modelaccess;

import org.jetbrains.annotations.NotNull;

/**
 * A write access the server runs for itself (not for a client request), e.g. after a restore.
 */
public abstract class SarahDirectWriteAccess extends SarahWriteAccess {

	public SarahDirectWriteAccess(@NotNull String userName, @NotNull String name) {
		super(userName, name);
	}

	/** Whether the access, when it has to wait, may rather be dropped than queued. */
	public boolean isPreferredCanceled() {
		return false;
	}

	@Override
	public abstract void execute() throws Exception;
}
