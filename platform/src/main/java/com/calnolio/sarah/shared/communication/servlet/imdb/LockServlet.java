package com.calnolio.sarah.shared.communication.servlet.imdb;

import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.Delete;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Locks and unlocks objects for a lock identifier, and binds uploaded files to objects.
 */
@Servlet(4001)
public interface LockServlet extends PackagedResponseServlet {

	/** Locks the objects for the identifier; fails if another identifier holds one of them. */
	@Create @MethodKey(40001)
	void createLocks(@NotNull Set<Long> objectIDs, @NotNull String lockIdentifier, boolean permanent) throws ServerAccessException;

	@Delete @MethodKey(40002)
	void deleteLocks(@NotNull Set<Long> objectIDs, @NotNull String lockIdentifier, boolean permanent) throws ServerAccessException;

	/**
	 * The holder of the lock on the object's file; null if it isn't locked. A lock of this session
	 * comes with the ID of the session's user, any other without an ID (its name only).
	 */
	@Read @MethodKey(40004) @org.jetbrains.annotations.Nullable
	com.calnolio.identifiable.shared.datamodel.IdentifiableView readFileLockOwner(long objectID) throws ServerAccessException;

	/** Binds the uploaded file to the object. */
	@Create @MethodKey(40003)
	void createFileUpload(long objectID, @NotNull String uploadFileID) throws ServerAccessException;
}
