package com.calnolio.sarah.client.view;

import org.jetbrains.annotations.Nullable;

/**
 * A section model that may hold a lock of the server's record locking.
 */
public interface RQLDPSectionModelLockHolder {

	/** The identifier of the lock held; null where none is held. */
	@Nullable
	String getLockIdentifier();
}
