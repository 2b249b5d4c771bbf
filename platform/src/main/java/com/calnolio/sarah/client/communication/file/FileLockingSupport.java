package com.calnolio.sarah.client.communication.file;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads who holds the lock on the file of an object.
 */
public final class FileLockingSupport {

	/** The owner name given for a lock held by the logged-in user. */
	public static final String MYSELF = "MYSELF";

	private FileLockingSupport() {
	}

	/**
	 * The name of the holder of the lock on the object's file: null if the file isn't locked,
	 * {@link #MYSELF} if the logged-in user holds it.
	 *
	 * @param context the context the question is asked in
	 */
	@Nullable
	public static String readFileLockOwnerName(@NotNull UIContext context, long objectID) throws ServerAccessException {
		IdentifiableView owner = ServletAccess.get(LockServlet.class).readFileLockOwner(objectID);
		if (owner == null) {
			return null;
		}
		if (owner.getObjectID() == SarahAccessBridge.getInstance().getUser().getObjectID()) {
			return MYSELF;
		}
		return owner.getName();
	}
}
