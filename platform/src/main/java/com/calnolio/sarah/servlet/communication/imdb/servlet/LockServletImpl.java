/*
 * Serves client requests about locks on model objects. It takes and releases locks that the
 * session's user holds under a client-chosen identifier, tells who holds the file lock of an
 * object, and replaces the file of a node with an upload. Lock owners are built from the session's
 * user name: with the lock identifier for object locks, or from the name alone for file locks.
 * Taking and releasing locks goes through LockingHandler with the current session. Lock owners are
 * read from the lock manager of the session's model. Object lookups go through find, which turns a
 * missing object into a ServerAccessException.
 */
package com.calnolio.sarah.servlet.communication.imdb.servlet;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.modelfile.ModelFile;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.tree.FileNode2;
import com.calnolio.sarah.database.model.util.UploadableModelFileOwner;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.lock.LockingHandler;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.user.database.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.imdb.locking.LockManager;
import ln.imdb.locking.LockOwner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Locks of the session's user under a lock identifier, on the model's lock manager, and the files
 * uploaded into file nodes.
 */
public class LockServletImpl extends AbstractIMDBServlet implements LockServlet {

	/** Takes all the locks or none. Permanent locks (kept beyond the locking session) are not kept by this server. */
	@Override
	public void createLocks(@NotNull Set<Long> objectIDs, @NotNull String lockIdentifier, boolean permanent) throws ServerAccessException {
		// Checked before any lock is touched, so a permanent request changes nothing.
		refusePermanent(permanent);
		// Built once, so every object in the set is locked for the same owner, the one the
		// rollback below releases with.
		LockOwner owner = owner(lockIdentifier);
		// Records only the objects whose lock this call has taken, so a failure releases just
		// those; with three IDs where the second fails, only the first is released.
		List<Long> locked = new ArrayList<>();
		try {
			for (long objectID : objectIDs) {
				LockingHandler.acquireLockOn(objectID, session(), owner);
				locked.add(objectID);
			}
		} catch (Exception e) {
			// Undoes the partial result: for IDs a, b, c where b fails, a is released and the
			// caller sees one ServerAccessException wrapping the failure of b.
			for (long objectID : locked) {
				try {
					LockingHandler.releaseLockOn(objectID, session(), owner);
				} catch (IdentifiableNotFoundException ignored) {
					// gone meanwhile: its lock is of no further concern
				}
			}
			// The first failure is wrapped, so the caller learns why the lock was refused.
			throw new ServerAccessException(e);
		}
	}

	/**
	 * Releases the owner's lock on each object. An object that is no longer found is skipped and
	 * the loop goes on with the rest. Permanent requests are refused as in createLocks.
	 */
	@Override
	public void deleteLocks(@NotNull Set<Long> objectIDs, @NotNull String lockIdentifier, boolean permanent) throws ServerAccessException {
		refusePermanent(permanent);
		LockOwner owner = owner(lockIdentifier);
		for (long objectID : objectIDs) {
			try {
				LockingHandler.releaseLockOn(objectID, session(), owner);
			} catch (IdentifiableNotFoundException e) {
				// a deleted object holds no lock any more
			}
		}
	}

	/**
	 * Returns the holder of the object's file lock as a user view, or null when the object has no
	 * lock or a lock that isn't a file lock. The session's own user gets the full view of its user
	 * object. Any other holder is described only by the name stored in the lock, under the User
	 * class name.
	 */
	@Nullable
	@Override
	public IdentifiableView readFileLockOwner(long objectID) throws ServerAccessException {
		LockOwner owner = lockManager().getLockOwner(find(objectID));
		if (owner == null || !owner.isFileLockOwner()) {
			return null;
		}
		// A file lock owner is built from the user name alone, so comparing it with one built from
		// the session's name tells whether this user holds the lock.
		if (owner.equals(LockOwner.createFileLockOwner(getUserName()))) {
			return ((User) find(getSession().getSessionUser().getObjectID())).createIdentifiableView();
		}
		return new IdentifiableView(owner.getNameData(), User.class.getName());
	}

	/** Replaces the file of the file node (or of an element taking uploads) by the upload; refused while another user holds the node's file lock. */
	@Override
	public void createFileUpload(long objectID, @NotNull String uploadFileID) throws ServerAccessException {
		// find throws for unknown IDs, so the type check below always sees a loaded object.
		Identifiable identifiable = find(objectID);
		if (!(identifiable instanceof FileNode2) && !(identifiable instanceof UploadableModelFileOwner)) {
			throw new ServerAccessException(UIText.DE("Das Element nimmt keine Datei auf."));
		}
		// A file lock held by this user, or a lock that isn't a file lock, doesn't block the
		// upload.
		LockOwner owner = lockManager().getLockOwner(identifiable);
		if (owner != null && owner.isFileLockOwner() && !owner.equals(LockOwner.createFileLockOwner(getUserName()))) {
			throw new ServerAccessException(UIText.DE("Die Datei wird gerade von einem anderen Benutzer bearbeitet."));
		}
		// Elements that take uploads handle the upload themselves; only file nodes go on to the
		// model file replacement below.
		if (identifiable instanceof UploadableModelFileOwner) {
			((UploadableModelFileOwner) identifiable).uploadFile(uploadFileID);
			return;
		}
		FileNode2 node = (FileNode2) identifiable;
		// Kept so the old file can be deleted once the new one is in place.
		ModelFile former = node.getModelFile();
		ModelFile modelFile;
		try {
			// The model file is created from the upload for this object ID. An
			// IllegalArgumentException here is reported to the client and leaves the node
			// unchanged.
			modelFile = ModelRoot.current().getModelFileManager().createModelFile(uploadFileID, objectID);
		} catch (IllegalArgumentException e) {
			throw new ServerAccessException(e);
		}
		// The node is pointed at the new file before the former one is deleted, so it never refers
		// to a file that is already gone.
		node.setModelFile(modelFile);
		// A node that had no file yet has nothing to delete.
		if (former != null) {
			ModelRoot.current().getModelFileManager().deleteModelFile(former);
		}
	}

	private static void refusePermanent(boolean permanent) throws ServerAccessException {
		if (permanent) {
			throw new ServerAccessException(UIText.DE("Dauerhafte Sperren werden von diesem Server nicht geführt."));
		}
	}

	/**
	 * createLocks and deleteLocks both build their owner here, from the session's user name and
	 * the client's identifier.
	 */
	@NotNull
	private LockOwner owner(@NotNull String lockIdentifier) {
		return LockOwner.createIdentifierLockOwner(getUserName(), lockIdentifier);
	}

	@NotNull
	private LNFCSession session() {
		return (LNFCSession) getSession();
	}

	/**
	 * The lock manager of the session's model, looked up again on every call rather than kept in a
	 * field.
	 */
	@NotNull
	private LockManager lockManager() {
		return IMDBManager.instance().getBaseIMDBThrowRuntimeException(getSession().getModelKey()).getLockManager();
	}

	/**
	 * Loads any object by ID and turns a missing object into the ServerAccessException that the
	 * servlet methods declare.
	 */
	@NotNull
	private static Identifiable find(long objectID) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(objectID);
		} catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}
}
